/*
 * Holds one serializable ledger entry, keeping its amount as text, with an optional detail and
 * label-value breakdown lines.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/**
 * When detail or lines is missing from the input, it decodes as null or an empty list.
 */
@Serializable
data class LedgerEntryOut(
    val id: String,
    val created_at: String,
    val kind: String,
    val title: String,
    val amount: String,
    val detail: String? = null,
    val lines: List<LedgerLineOut> = emptyList(),
)
