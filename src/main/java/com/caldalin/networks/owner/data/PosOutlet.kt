/*
 * Serializable record of one outlet; link_status may be missing from the input and then becomes
 * null.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class PosOutlet(
    val id: String,
    val name: String,
    val phone_number: String,
    val city: String,
    val location: String,
    val link_status: String? = null,
)
