/*
 * Draws one row of category tiles from a list already split into rows. Taps and long-presses write
 * to two shared states: the id of the category to open, and the set of selected ids.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldalin.networks.owner.data.CategoryOut
import com.caldalin.networks.stock.CategoryTile

/**
 * While selecting, a tap toggles the tile's id in the selection, and otherwise it stores the id in
 * openId. A long-press adds the id unless locked, and the caller decides the selecting flag.
 */
@Composable
internal fun LazyItemScope.CategoryRow(
    items: List<List<CategoryOut>>, index: Int, selecting: Boolean,
    openId: MutableState<String?>,
    locked: Boolean,
    selected: MutableState<Set<String>>
) {
    // index must be within items.
    val row = items[index]
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Tiles share the width equally; a row of two gets one spacer, and a row of three or more
        // gets none.
        row.forEach { c ->
            CategoryTile(
                categoryLabel(c), c.available_count,
                selecting = selecting, checked = c.id in selected.value,
                modifier = Modifier.weight(1f),
                onClick = {
                    if (selecting) selected.value =
                        if (c.id in selected.value) selected.value - c.id
                        else selected.value + c.id
                    else openId.value = c.id
                },
                onLongClick = { if (!locked) selected.value = selected.value + c.id }
            )
        }
        // Pad a short row so tiles keep the width of a three-column grid
        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}
