/*
 * Wraps ScheduleCard as a lazy list item, forwarding the page and the onSaveTimes callback, which
 * takes a list of strings and one string.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldalin.networks.owner.data.LinesPageOut

internal class ScheduleCardItem(
    private val page: LinesPageOut,
    private val onSaveTimes: (List<String>, String?) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ScheduleCard(page, onSaveTimes)
    }

}
