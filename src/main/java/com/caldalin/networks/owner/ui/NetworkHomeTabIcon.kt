/*
 * Draws a tab icon as a composable lambda, using the on image when selected and the off image
 * otherwise.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class NetworkHomeTabIcon(
    private val selected: Boolean,
    private val item: TabSpec,
) : SlotContent {
    @Composable
    override fun invoke() {
        // The label doubles as the icon's accessibility description.
        Icon(if (selected) item.on else item.off, item.label)
    }
}

/** The icon slot of the tab bar item of [item]. */
internal fun networkHomeTabIcon(selected: Boolean, item: TabSpec): @Composable () -> Unit = { NetworkHomeTabIcon(selected, item)() }
