package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/** Paged ledger: one page of entries plus a cursor for the next page. */
@Serializable
data class LedgerPageOut(
    val balance: String? = null,
    val total: String? = null,
    val entries: List<LedgerEntryOut> = emptyList(),
    val next_cursor: String? = null
)
