/*
 * Shows one list item that offers a period's reports as a horizontal row of selectable chips, or a
 * muted message when there are none. Each chip's click first sets the shared stickToEnd flag and
 * then passes the report id to onOpenReport.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldalin.networks.owner.data.LineReportSummaryOut

@Composable
internal fun LazyItemScope.ReportsSectionContent(
    shown: List<LineReportSummaryOut>,
    selectedId: String?,
    listState: LazyListState,
    onOpenReport: (String) -> Unit,
    stickToEnd: MutableState<Boolean>,
) {
    // An empty list shows only the message and no row.
    if (shown.isEmpty()) {
        Text(
            "لا تقارير في هذه الفترة",
            color = Owner.colors.muted,
            fontSize = 13.sp,
        )
    } else {
        LazyRow(
            modifier = Modifier.bleed(16.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying items by report id keeps each chip's remembered click lambda tied to its
            // report when the list changes or reorders.
            items(shown, key = { it.id }) { r ->
                Chip(
                    reportLabel(r.generated_at),
                    r.id == selectedId,
                    remember(listState, onOpenReport, r) { ReportsOpenAction(listState, onOpenReport, r, stickToEnd) },
                )
            }
        }
    }
}
