/*
 * Serializable payload pairing a name with a status; both strings are required when decoding.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletOut(
    val name: String,
    val status: String,
)
