/*
 * Shows a Material 3 time picker bound to a caller-supplied TimePickerState, with its dial, AM/PM
 * period selector and hour/minute fields colored from the Owner.colors palette.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The caller owns the state and reads the chosen hour and minute from it, since this composable
 * keeps none of its own; the opt-in is required because the Material 3 TimePicker API is
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimePickerContent(state: TimePickerState) {
    // Selected fields use brandSoft behind brandText, while unselected ones use raised or
    // transparent, so the active field stands out; the selected dial number is white over the
    // brand selector.
    TimePicker(
        state = state,
        colors = TimePickerDefaults.colors(
            clockDialColor = Owner.colors.raised,
            clockDialSelectedContentColor = Color.White,
            clockDialUnselectedContentColor = Owner.colors.ink,
            selectorColor = Owner.colors.brand,
            containerColor = Owner.colors.surface,
            periodSelectorBorderColor = Owner.colors.line,
            periodSelectorSelectedContainerColor = Owner.colors.brandSoft,
            periodSelectorUnselectedContainerColor = Color.Transparent,
            periodSelectorSelectedContentColor = Owner.colors.brandText,
            periodSelectorUnselectedContentColor = Owner.colors.muted,
            timeSelectorSelectedContainerColor = Owner.colors.brandSoft,
            timeSelectorUnselectedContainerColor = Owner.colors.raised,
            timeSelectorSelectedContentColor = Owner.colors.brandText,
            timeSelectorUnselectedContentColor = Owner.colors.ink,
        ),
    )
}
