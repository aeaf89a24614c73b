/*
 * Holds one ledger record for kotlinx.serialization; reference may be absent from input.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class LedgerOut(
    val created_at: String,
    val type: String,
    val amount: String,
    val reference: String? = null
)
