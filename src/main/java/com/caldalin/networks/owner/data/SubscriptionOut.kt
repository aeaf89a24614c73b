package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

// ─── Subscription ────────────────────────────────────────────────────────────

@Serializable
data class SubscriptionOut(
    val status: String = "none",
    val days_remaining: Int = 0,
)
