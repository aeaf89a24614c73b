/*
 * Carries a name and phone number for kotlinx.serialization; both fields are required when
 * decoding.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class MeOut(
    val name: String,
    val phone_number: String,
)
