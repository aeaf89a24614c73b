/*
 * Models ledger rows as day headers or entries. The "day:" and "entry:" prefixes keep a label and
 * an id from yielding equal keys.
 */
package com.caldalin.networks.owner.ui

import com.caldalin.networks.owner.data.LedgerEntryOut

internal sealed interface LedgerRow {
    val key: String

    data class Day(val label: String) : LedgerRow {
        override val key = "day:$label"
    }

    data class Entry(
        val entry: LedgerEntryOut,
        val first: Boolean,
        val last: Boolean,
    ) : LedgerRow {
        override val key = "entry:${entry.id}"
    }
}
