/*
 * Draws the lazy-list item at an index as a clickable panel that holds that outlet's row.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.caldalin.networks.owner.data.PosOutlet

private class LinkedPaneItem(private val items: List<PosOutlet>, private val onOpen: (PosOutlet) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Read once, so that a click reports exactly this outlet.
        val outlet = items[i]
        Panel(onClick = { onOpen(outlet) }, contentPadding = PaddingValues(14.dp)) { LinkedRestaurantRow(outlet) }
    }
}
