/*
 * Click action that puts an activity row's move entry into the editing state.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.runtime.MutableState
import com.caldalin.networks.owner.data.PosActivityRow

private class PosActivityEditAction(
    private val row: ActivityRow,
    private val editing: MutableState<PosActivityRow?>,
) : () -> Unit {
    override fun invoke() {
        // A row that is not a Move makes this cast throw.
        editing.value = (row as ActivityRow.Move).entry
    }
}
