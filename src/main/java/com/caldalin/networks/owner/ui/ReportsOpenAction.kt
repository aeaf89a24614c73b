/*
 * Callback object that opens one report: it first records whether the list already sits at its
 * end, then hands the report's id to onOpenReport.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.caldalin.networks.owner.data.LineReportSummaryOut

internal class ReportsOpenAction(
    private val listState: LazyListState,
    private val onOpenReport: (String) -> Unit,
    private val report: LineReportSummaryOut,
    private val stickToEnd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // canScrollForward is false only at the bottom, so stickToEnd becomes true there; it is
        // recorded before opening the report.
        setReportsStickToEnd(stickToEnd, !listState.canScrollForward)
        onOpenReport(report.id)
    }

}
