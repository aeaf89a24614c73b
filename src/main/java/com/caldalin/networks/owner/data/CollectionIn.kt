/*
 * Serializable payload carrying one collection amount, held as text rather than a number.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class CollectionIn(
    val amount: String
)
