/*
 * Shared inputs of the owner screens: the text field, the selectable chip and the segmented
 * switch. The field accepts the parameter names its callers use: onValueChange or onChange,
 * keyboardType or keyboard, and unit, suffix or trailing for the text after the value.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * An outlined text field in the palette. [autoOpen] raises the keyboard when the field appears;
 * [ltr] keeps the text left-to-right (numbers, card lines).
 */
@Composable
fun InputField(
    value: String,
    onValueChange: (String) -> Unit = {},
    label: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    unit: String? = null,
    autoOpen: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    placeholder: String? = null,
    ltr: Boolean = false,
    onChange: (String) -> Unit = onValueChange,
    keyboard: KeyboardType = keyboardType,
    suffix: String? = unit,
    trailing: String? = suffix,
) {
    // The controller can be null, hence the safe call below.
    val keyboardController = LocalSoftwareKeyboardController.current
    // LaunchedEffect(Unit) runs once when the field enters composition, not on every
    // recomposition, so the keyboard is not raised again on each keystroke.
    if (autoOpen) LaunchedEffect(Unit) { keyboardController?.show() }
    // The caption falls back through trailing, then suffix, then unit, so for example unit "ريال"
    // with the other two unset shows "ريال"; only keyboard Password masks the text; fillMaxWidth
    // comes after the caller's modifier.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it, color = Owner.colors.muted) } },
        leadingIcon = leadingIcon?.let { { Icon(it, null, tint = Owner.colors.muted) } },
        trailingIcon = trailingIcon,
        suffix = trailing?.let { { Text(it, color = Owner.colors.muted) } },
        textStyle = if (ltr) LocalTextStyle.current.copy(textDirection = TextDirection.Ltr) else LocalTextStyle.current,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Owner.colors.brand,
            unfocusedBorderColor = Owner.colors.line,
            focusedLabelColor = Owner.colors.brandText,
            unfocusedLabelColor = Owner.colors.muted,
            focusedContainerColor = Owner.colors.surface,
            unfocusedContainerColor = Owner.colors.surface,
        ),
    )
}

/** A rounded filter chip; the selected one takes the brand's soft fill. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // The chip is always enabled; selection changes its fill and label colour and swaps the line
    // border for the brand border.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, fontSize = 13.sp, maxLines = 1) },
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Owner.colors.surface,
            labelColor = Owner.colors.ink,
            selectedContainerColor = Owner.colors.brandSoft,
            selectedLabelColor = Owner.colors.brandText,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = Owner.colors.line,
            selectedBorderColor = Owner.colors.brand,
        ),
    )
}

/** Equal-width switch between [items]; [selected] is the index shown as chosen. */
@Composable
fun Segmented(items: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    // Clipping, then the raised background, then the 4dp padding leaves a raised track visible
    // around the segments.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Owner.colors.raised)
            .padding(4.dp),
    ) {
        // Segments are matched to selected by index, so an out-of-range index highlights none.
        items.forEachIndexed { i, item ->
            val on = i == selected
            // weight(1f) makes every segment equal; clickable comes after clip and before padding,
            // so the whole rounded box takes taps, and tapping the current segment still calls
            // onSelect.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (on) Owner.colors.surface else Owner.colors.raised)
                    .clickable { onSelect(i) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The chosen segment also gets ink colour and a heavier weight, not just a
                // different background.
                Text(
                    item,
                    color = if (on) Owner.colors.ink else Owner.colors.muted,
                    fontSize = 14.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}
