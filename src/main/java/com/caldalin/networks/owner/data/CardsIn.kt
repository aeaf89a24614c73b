/*
 * Serializable payload pairing a category_id with card data in one csv string, sent as cards.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class CardsIn(val category_id: String, val cards: String)
