/*
 * Serializable pricing terms that keep amounts as strings; absent fields default to "0" and 30
 * subscription days.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class TermsOut(
    val platform_margin_percent: String = "0",
    val subscription_fee: String = "0",
    val subscription_days: Int = 30,
    val line_monthly_fee: String = "0",
)
