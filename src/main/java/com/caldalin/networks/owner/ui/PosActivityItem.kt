/*
 * Renders the activity row at an index in a lazy list. Day rows become a bold, muted header, and
 * move rows become move rows that can be edited only for collections.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.owner.data.PosActivityRow

private class PosActivityItem(private val items: List<ActivityRow>, private val editing: MutableState<PosActivityRow?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // A Day with a blank label shows a dash, so the header text is never empty.
        when (val row = items[i]) {
            is ActivityRow.Day -> Text(
                row.label.ifBlank { "—" },
                color = Owner.colors.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
            )

            is ActivityRow.Move -> {
                // Entries that are not collections get a null onEdit. A collection's callback
                // stores its entry in editing, which starts an edit.
                val entry = row.entry
                // Only collections can be edited
                ActivityMoveRow(entry, onEdit = if (entry.kind == "collection") {
                    { editing.value = row.entry }
                } else null)
            }
        }
    }
}

/** One row of the activity log; tapping a collection hands it to [onEdit]. */
@Composable
internal fun LazyItemScope.ActivityListItem(row: ActivityRow, onEdit: (PosActivityRow) -> Unit) =
    PosActivityItem(listOf(row), SetterState(null) { it?.let(onEdit) })(this, 0)
