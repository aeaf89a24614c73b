/*
 * Renders one outlet from the shared items list as a chip, selected when its id is in
 * ui.ledgerPos, toggled through onTogglePos.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.PosOutlet

class PosOutletItem(
    private val items: List<Any?>,
    private val ui: OwnerUi,
    private val onTogglePos: (String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // This assumes the element at this index is a PosOutlet; any other type throws
        // ClassCastException.
        val outlet = items[index] as PosOutlet
        Chip(
            text = outlet.name,
            selected = outlet.id in ui.ledgerPos,
            onClick = { onTogglePos(outlet.id) }
        )
    }
}
