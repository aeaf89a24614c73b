/*
 * Picks the trailing indicator for a row from the shared OwnerUi busy flag.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldalin.networks.owner.OwnerUi

/** Shows a spinner while busy, otherwise a chevron. */
@Composable
internal fun BusyOrArrowIcon(ui: OwnerUi) {
    // The spinner is fixed at 20dp with a 2dp stroke, and the chevron passes null as its content
    // description, so it is treated as decorative.
    if (ui.busy) CircularProgressIndicator(Modifier.size(20.dp), color = Owner.colors.brand, strokeWidth = 2.dp)
    else Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Owner.colors.muted)
}
