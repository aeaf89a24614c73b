package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/** Request body to change the owner password. */
@Serializable
data class PasswordIn(
    val ticket: String,
    val new_password: String,
)
