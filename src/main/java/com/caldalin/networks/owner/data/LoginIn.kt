/*
 * Login request body serialized with kotlinx.serialization; callers may omit android_id.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginIn(
    val phone: String,
    val password: String,
    val android_id: String = "",
)
