/*
 * Holds the dashboard payload for one network as a single immutable value, decoded with
 * kotlinx.serialization.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only network and outstanding must be present; a missing required field makes
 * decoding fail, while every other field falls back to null or an empty value.
 */
@Serializable
data class DashboardOut(
    val network: NetworkDetailOut,
    val outstanding: String,
    val platform_balance: String? = null,
    val pos_balance: String? = null,
    val snippet: String = "",
    val mikrotik: MikrotikSetupOut? = null,
    val categories: List<CategoryOut> = emptyList(),
    val cards: List<CardOut> = emptyList(),
    val ledger: List<LedgerOut> = emptyList(),
    val subscription: SubscriptionOut? = null,
    val wallets: List<WalletOut> = emptyList(),
)
