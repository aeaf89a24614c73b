/*
 * Renders the header of the available-cards section as a lazy-list item.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AvailableHeaderItem(
    private val count: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
    // Section title with a neutral count pill.
    SectionHeader(
        "الكروت المتاحة",
        modifier = Modifier.padding(top = 6.dp),
        trailing = { Pill(count.toBigDecimal().grouped(), Tone.Neutral) },
    )
        }
    }
}
