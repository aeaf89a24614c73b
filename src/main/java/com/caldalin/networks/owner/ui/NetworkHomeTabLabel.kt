/*
 * Renders a tab's 12sp text label as a composable lambda object.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class NetworkHomeTabLabel(
    private val item: TabSpec,
    private val selected: Boolean,
) : SlotContent {
    @Composable
    override fun invoke() {
        Text(
            item.label,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/** The label slot of the tab bar item of [item]. */
internal fun networkHomeTabLabel(item: TabSpec, selected: Boolean): @Composable () -> Unit = { NetworkHomeTabLabel(item, selected)() }
