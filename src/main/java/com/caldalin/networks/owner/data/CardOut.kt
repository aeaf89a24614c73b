/*
 * Serializable card record; only id, username and category_id must be present when decoding,
 * because every other field has a default.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class CardOut(
    val id: String,
    val username: String,
    val password: String = "",
    val sold: Boolean = false,
    val created_at: String = "",
    val category_id: String,
    val category_name: String = "",
    val sale_price: String = ""
)
