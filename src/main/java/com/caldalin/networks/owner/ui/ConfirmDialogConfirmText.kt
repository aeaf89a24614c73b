/*
 * Row content that draws the confirm string in bold, with its colour taken from fg for the given
 * tone.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Fits wherever a RowScope composable lambda is expected, such as a Material 3 button's content
 * slot.
 */
@Composable
internal fun RowScope.ConfirmDialogConfirmText(
    confirm: String,
    tone: Tone,
) {
        Text(
          confirm,
          color = fg(tone),
          fontWeight = FontWeight.Bold,
        )
}
