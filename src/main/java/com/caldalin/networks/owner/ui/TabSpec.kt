/*
 * Bundles an owner tab with its label, title and two icons, named on and off.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.caldalin.networks.owner.OwnerTab

internal data class TabSpec(
    val tab: OwnerTab,
    val label: String,
    val title: String,
    val on: ImageVector,
    val off: ImageVector,
)
