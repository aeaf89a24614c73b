/*
 * Serializable network-creation input; location defaults to null when absent, and the snake_case
 * property names become the serialized keys.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateNetworkIn(
    val name: String,
    val location: String? = null,
    val city_id: String,
    val billing_mode: String
)
