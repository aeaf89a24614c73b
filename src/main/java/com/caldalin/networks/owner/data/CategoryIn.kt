/*
 * Serializable payload carrying a single category sale price, held as text.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryIn(
    val sale_price: String
)
