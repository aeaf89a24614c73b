/*
 * Click action that stores the row's entry into open; the row must be a LedgerRow.Entry, or the
 * cast throws.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.runtime.MutableState
import com.caldalin.networks.owner.data.LedgerEntryOut

internal class OpenEntryAction(
    private val row: LedgerRow,
    private val open: MutableState<LedgerEntryOut?>
) : () -> Unit {
    override fun invoke() {
        open.value = (row as LedgerRow.Entry).entry
    }
}
