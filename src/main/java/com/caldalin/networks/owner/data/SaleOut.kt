/*
 * Carries one decoded sale; amounts stay strings, and an absent margin decodes as "0".
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class SaleOut(
    val created_at: String,
    val customer_phone: String,
    val sale_amount: String,
    val purchase_amount: String,
    val platform_margin_percent: String = "0",
    val username: String,
)
