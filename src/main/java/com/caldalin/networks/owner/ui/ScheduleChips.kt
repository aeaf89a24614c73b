/*
 * Renders one TimeChip per time in the page's schedule and marks the one equal to the baseline.
 * Both chip actions report back through onSaveTimes with a full time list and a chosen time.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.caldalin.networks.owner.data.LinesPageOut

/// One chip per schedule time, highlighting the baseline time. Choosing
/// a chip saves it as the chosen time; removing it drops it from the list.
@OptIn(ExperimentalLayoutApi::class)
class ScheduleChips(
    private val page: LinesPageOut,
    private val onSaveTimes: (List<String>, String?) -> Unit
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        page.times.forEach { t ->
            val isCurrent = t == page.baseline
            
            val onChoose = remember(onSaveTimes, page, t) {
                { onSaveTimes(page.times, t) }
            }
            val onRemove = remember(onSaveTimes, page, t) {
                {
                    // List minus drops only the first occurrence of t, and scheduleChosen then
                    // picks the chosen time from the remaining times.
                    onSaveTimes(page.times - t, scheduleChosen(page, page.times - t, page.baseline))
                }
            }

            TimeChip(t, isCurrent, onChoose, onRemove)
        }
    }
}
