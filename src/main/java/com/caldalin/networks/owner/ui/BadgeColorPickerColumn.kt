/*
 * Lays out a color picker with a saturation/value panel above a hue bar, both writing into HSV
 * states the caller owns. Every edit passes through one local helper that stores all three
 * channels, then recomputes the hex string for both text states.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun BadgeColorPickerColumn(
    hue: MutableFloatState,
    sat: MutableFloatState,
    value: MutableFloatState,
    draftHex: MutableState<String>,
    hexText: MutableState<String>,
) {
    // Applies a new hue/saturation/value and syncs both hex fields.
    fun drag(h: Float, s: Float, v: Float) {
        hue.floatValue = h
        sat.floatValue = s
        value.floatValue = v
        // Reads the states just written, so the hex always reflects the new channel values.
        val hex = hsvToHex(hue.floatValue, sat.floatValue, value.floatValue)
        draftHex.value = hex
        hexText.value = hex
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Panel drags change only saturation and value, passing the current hue through unchanged.
        SaturationValuePanel(
            hue = hue.floatValue,
            saturation = sat.floatValue,
            value = value.floatValue,
            onSatValChange = { s, v ->
                drag(hue.floatValue, s, v)
            },
        )
        Spacer(Modifier.height(12.dp))
        // Hue drags keep the current saturation and value.
        HueBar(
            hue = hue.floatValue,
            onHueChange = { h ->
                drag(h, sat.floatValue, value.floatValue)
            },
        )
    }
}
