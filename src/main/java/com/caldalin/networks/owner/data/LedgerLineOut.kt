/*
 * Holds one label and value text pair, as listed in LedgerEntryOut.lines.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class LedgerLineOut(
    val label: String,
    val value: String,
)
