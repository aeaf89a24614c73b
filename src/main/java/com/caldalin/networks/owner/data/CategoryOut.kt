/*
 * Serializable category record whose prices, including the optional POS ones, are kept as strings.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing available_count becomes 0 and absent POS fields become null.
 */
@Serializable
data class CategoryOut(
    val id: String,
    val name: String,
    val sale_price: String,
    val purchase_price: String,
    val available_count: Int = 0,
    val pos_margin_percent: String? = null,
    val pos_purchase_price: String? = null,
)
