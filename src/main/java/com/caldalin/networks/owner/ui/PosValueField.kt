/*
 * Shows the POS value input inside an animated-visibility scope. Both its text and its label and
 * suffix come from the shared value and mode states. Every edit passes through sanitizeAmountInput
 * before it is stored.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.caldalin.networks.stock.sanitizeAmountInput

private class PosValueField(
    private val valueState: MutableState<String>,
    private val modeState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        with(scope) {
        InputField(
            value = valueState.value,
            onValueChange = { valueState.value = sanitizeAmountInput(it) },
            label = if (modeState.value == "price") "سعر الشراء لنقطة البيع" else "النسبة",
            modifier = Modifier.padding(top = 12.dp),
            keyboardType = KeyboardType.Decimal,
            suffix = if (modeState.value == "price") "ريال" else "%",
        )
        }
    }
}
