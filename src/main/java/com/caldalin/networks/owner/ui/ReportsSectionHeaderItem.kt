/*
 * Renders the reports section header. Only when the page has reports, it also places a clickable,
 * underlined label in the header's content slot, and tapping that label sets the picking state to
 * true.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

import com.caldalin.networks.owner.data.LinesPageOut

import java.time.LocalDate

internal class ReportsSectionHeaderItem(
    private val page: LinesPageOut,
    private val start: LocalDate?,
    private val end: LocalDate?,
    private val picking: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionHeader("التقارير") {
            if (page.reports.isNotEmpty()) {
                // With no start date the label is a prompt; otherwise a missing end falls back to
                // start, so reportRangeLabel gets start twice.
                val label = if (start == null) "تحديد تاريخ" else reportRangeLabel(start, end ?: start)
                Text(
                    label,
                    Modifier.clickable { setReportsPicking(picking, true) },
                    color = Owner.colors.brandText,
                    fontSize = 13.sp,
                    textDecoration = TextDecoration.Underline
                )
            }
        }
    }

}
