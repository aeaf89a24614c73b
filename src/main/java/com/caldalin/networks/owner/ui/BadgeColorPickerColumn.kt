/*
 * Lays out a color picker with a saturation/value panel above a hue bar, both writing into HSV
 * states the caller owns. Every edit passes through one local helper that stores all three
 * channels, then recomputes the hex string for both text states.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

/**
 * The widget colour: a swatch of the draft, the saturation/value panel and hue bar, the hex as
 * text, and a save button. The draft starts again from [color] whenever the saved colour changes;
 * typed text moves the draft only once it reads as #RRGGBB, and only such a draft that differs
 * from [color] can be saved.
 */
@Composable
internal fun BadgeColorPicker(serverUrl: String, color: String, onColor: (String) -> Unit) {
    val start = remember(color) { hexToHsv(color) ?: floatArrayOf(0f, 0f, 0f) }
    val hue = remember(color) { mutableFloatStateOf(start[0]) }
    val sat = remember(color) { mutableFloatStateOf(start[1]) }
    val value = remember(color) { mutableFloatStateOf(start[2]) }
    val draftHex = remember(color) { mutableStateOf(color) }
    val hexText = remember(color) { mutableStateOf(color) }

    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(
                Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(hexToHsv(draftHex.value)?.let { Color.hsv(it[0], it[1], it[2]) } ?: Color.Transparent)
                    .border(1.dp, Owner.colors.line, RoundedCornerShape(8.dp)),
            )
            Spacer(Modifier.width(10.dp))
            Text("لون الشارة", color = Owner.colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        BadgeColorPickerColumn(hue, sat, value, draftHex, hexText)
        Spacer(Modifier.height(10.dp))
        InputField(
            value = hexText.value,
            onValueChange = { text ->
                hexText.value = text
                hexToHsv(text)?.let { (h, s, v) ->
                    hue.floatValue = h
                    sat.floatValue = s
                    value.floatValue = v
                    draftHex.value = "#" + text.trim().removePrefix("#").lowercase()
                }
            },
            label = "رمز اللون",
            modifier = Modifier.testTag("hex"),
            placeholder = "#0277bd",
            ltr = true,
        )
        Spacer(Modifier.height(10.dp))
        PrimaryButton(
            text = "حفظ اللون",
            onClick = { onColor(draftHex.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = hexToHsv(hexText.value) != null && !draftHex.value.equals(color, ignoreCase = true),
        )
    }
}

/** Saturation from left to right and value from top to bottom, for one [hue]; tap or drag to pick. */
@Composable
private fun SaturationValuePanel(
    hue: Float,
    saturation: Float,
    value: Float,
    onSatValChange: (Float, Float) -> Unit,
) {
    fun pick(at: Offset, width: Int, height: Int) = onSatValChange(
        (at.x / width).coerceIn(0f, 1f),
        1f - (at.y / height).coerceIn(0f, 1f),
    )
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(160.dp)
            .clip(RoundedCornerShape(12.dp))
            .pointerInput(Unit) { detectTapGestures { pick(it, size.width, size.height) } }
            .pointerInput(Unit) { detectDragGestures { change, _ -> pick(change.position, size.width, size.height) } },
    ) {
        drawRect(Brush.horizontalGradient(listOf(Color.White, Color.hsv(hue, 1f, 1f))))
        drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
        val mark = Offset(saturation * size.width, (1f - value) * size.height)
        drawCircle(Color.White, radius = 9.dp.toPx(), center = mark, style = Stroke(2.dp.toPx()))
    }
}

/** The hues 0 to 360 from left to right; tap or drag to pick. */
@Composable
private fun HueBar(hue: Float, onHueChange: (Float) -> Unit) {
    fun pick(x: Float, width: Int) = onHueChange((x / width).coerceIn(0f, 1f) * 360f)
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .testTag("hue")
            .pointerInput(Unit) { detectTapGestures { pick(it.x, size.width) } }
            .pointerInput(Unit) { detectDragGestures { change, _ -> pick(change.position.x, size.width) } },
    ) {
        drawRect(Brush.horizontalGradient((0..6).map { Color.hsv(it * 60f % 360f, 1f, 1f) }))
        val x = hue / 360f * size.width
        drawCircle(Color.White, radius = size.height / 2 - 1.dp.toPx(), center = Offset(x, size.height / 2), style = Stroke(2.dp.toPx()))
    }
}

/** "#rrggbb" of a hue (0..360), saturation and value (0..1). */
internal fun hsvToHex(h: Float, s: Float, v: Float): String =
    "#%06x".format(Color.hsv(h.coerceIn(0f, 360f) % 360f, s.coerceIn(0f, 1f), v.coerceIn(0f, 1f)).toArgb() and 0xFFFFFF)

/** Hue, saturation and value of "#RRGGBB" (the "#" optional), or null when it is not such a colour. */
internal fun hexToHsv(hex: String): FloatArray? {
    val digits = hex.trim().removePrefix("#")
    if (!Regex("[0-9A-Fa-f]{6}").matches(digits)) return null
    val rgb = digits.toInt(16)
    val r = (rgb shr 16 and 0xFF) / 255f
    val g = (rgb shr 8 and 0xFF) / 255f
    val b = (rgb and 0xFF) / 255f
    val max = maxOf(r, g, b)
    val delta = max - minOf(r, g, b)
    val h = when {
        delta == 0f -> 0f
        max == r -> 60f * (((g - b) / delta + 6f) % 6f)
        max == g -> 60f * ((b - r) / delta + 2f)
        else -> 60f * ((r - g) / delta + 4f)
    }
    return floatArrayOf(h, if (max == 0f) 0f else delta / max, max)
}
