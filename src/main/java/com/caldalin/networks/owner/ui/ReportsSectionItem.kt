/*
 * Chooses, on each recomposition, what one reports list item shows: the loaded line report, a
 * notice that opening failed, or a loading placeholder. The choice reads OwnerUi's lineReport,
 * lineReportId and reportOpenFailed, together with the start filter and the shown summaries.
 * Measured heights flow back into the shared viewerHeight so later placeholders keep the viewer's
 * size. A shrink while stickToEnd is set scrolls the list to its end.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.LineReportOut
import com.caldalin.networks.owner.data.LineReportSummaryOut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Reports list item that shows the opened line report inline, a notice
 * when opening the report failed, or a loading placeholder sized to the
 * last measured viewer height.
 */
class ReportsSectionItem(
    private val ui: OwnerUi,
    private val start: LocalDate?,
    private val shown: List<LineReportSummaryOut>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val viewerHeight: MutableIntState,
    private val stickToEnd: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Show the loaded report only while it belongs to the shown
        // slice, and drop it when opening a different report failed.
        val lineReportValue = ui.lineReport
        val lineReportId = ui.lineReportId
        // A stale report is hidden too: with report 5 loaded, lineReportId 7 and reportOpenFailed
        // set, the third branch yields null instead of showing report 5.
        val report: LineReportOut? =
            if (lineReportValue == null) {
                null
            } else if (start != null && shown.none { it.id == lineReportValue.id }) {
                null
            } else if (lineReportId != null && lineReportValue.id != lineReportId && ui.reportOpenFailed) {
                null
            } else {
                lineReportValue
            }
        // The notice appears only when nothing is shown and the failed id belongs to the visible
        // slice, or when no start filter applies.
        val openFailedNotice =
            report == null &&
                ui.reportOpenFailed &&
                lineReportId != null &&
                (start == null || shown.any { it.id == lineReportId })

        // Remembered per scope and listState so onSizeChanged keeps one lambda instance across
        // recompositions.
        val onSize = remember(scope, listState) {
            { size: IntSize ->
                val previous = viewerHeight.intValue
                viewerHeight.intValue = size.height
                // Zero marks that no earlier measurement exists, so the first size never scrolls;
                // only a shrink does, for example 600 to 180 px with stickToEnd set. maxOf keeps
                // the index at 0 when the list reports no items.
                if (stickToEnd.value && previous != 0 && size.height < previous) {
                    scope.launch { listState.scrollToItem(maxOf(0, listState.layoutInfo.totalItemsCount - 1)) }
                }
            }
        }

        Column(
            Modifier.onSizeChanged(onSize),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (report != null) {
                LineReportViewer(report)
            } else if (openFailedNotice) {
                Text(
                    "تعذر فتح التقرير",
                    color = Owner.colors.muted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            } else {
                // While a report is opening, reserve the most recently
                // measured viewer height so the item keeps its size.
                val placeholderHeight = if (viewerHeight.intValue > 0) {
                    with(LocalDensity.current) { viewerHeight.intValue.toDp() }
                } else {
                    // Fallback used before any height has been measured.
                    180.dp
                }
                LoadingBox(Modifier.height(placeholderHeight))
            }
        }
    }
}
