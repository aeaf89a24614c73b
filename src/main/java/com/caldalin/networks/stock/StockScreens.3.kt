/*
 * Renders one row that switches between an add-category button and a numeric price input with a
 * save button. The caller owns both the adding flag and the price text, and this row only reports
 * changes through the callbacks. Focus and keyboard state is tracked locally so that a blank input
 * closes itself through onClose when it loses focus or when its keyboard is dismissed.
 */
package com.caldalin.networks.stock

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldalin.networks.core.ui.cairo
import com.caldalin.networks.core.ui.cream
import com.caldalin.networks.core.ui.leaf
import com.caldalin.networks.core.ui.line
import com.caldalin.networks.core.ui.muted

/**
 * The opt-in is needed to read WindowInsets.isImeVisible.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddCategoryRow(
    adding: Boolean,
    price: String,
    onPriceChange: (String) -> Unit,
    onAddCategory: () -> Unit,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // Remembered so that the same requester is attached to the text field and used by the first
    // effect across recompositions.
    val priceFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Reading this here makes the second effect restart whenever the keyboard appears or
    // disappears.
    val imeVisible = WindowInsets.isImeVisible
    // This records that the keyboard has been shown. Without it, the second effect would run while
    // adding is already true but before the keyboard appears, see a blank price with no keyboard,
    // and close at once.
    var imeWasVisible by remember { mutableStateOf(false) }
    // onFocusChanged can report an unfocused state before the focus request lands, so blur only
    // counts after the field has actually been focused.
    var hadFocus by remember { mutableStateOf(false) }
    // Focus the price input and show the keyboard when adding starts; reset tracking when it ends.
    LaunchedEffect(adding) {
        // If no keyboard controller is available, the field is still focused but no keyboard is
        // requested.
        if (adding) { priceFocus.requestFocus(); keyboardController?.show() }
        else { imeWasVisible = false; hadFocus = false }
    }
    // Close the empty input once the keyboard that was shown gets dismissed.
    LaunchedEffect(adding, imeVisible, price) {
        // For example, the keyboard opens and the flag latches to true. If the user dismisses it
        // with an empty price, imeVisible becomes false and onClose runs. With price "50", the row
        // stays open.
        if (adding && imeVisible) imeWasVisible = true
        if (adding && imeWasVisible && !imeVisible && price.isBlank()) onClose()
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (adding) {
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, line, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    BasicTextField(
                        value = price,
                        onValueChange = onPriceChange,
                        modifier = Modifier.weight(1f).focusRequester(priceFocus).onFocusChanged {
                            // Losing focus with a non-blank price keeps the input open, so typed
                            // text is not discarded.
                            if (it.isFocused) hadFocus = true
                            else if (hadFocus && price.isBlank()) onClose()
                        },
                        singleLine = true,
                        textStyle = TextStyle(color = cream, fontSize = 16.sp, fontFamily = cairo),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        cursorBrush = SolidColor(cream),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder appears only while the price is empty, and the
                                // inner field is drawn over it.
                                if (price.isEmpty()) Text("الفئة", color = muted, fontSize = 15.sp)
                                inner()
                            }
                        },
                    )
                    // A fixed unit label sits after the field and does not change with the input.
                    Text("ريال", color = muted, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
        // The same button starts adding in one mode and saves in the other, so both actions share
        // one position in the row.
        Button(
            onClick = {
                if (adding) onSave()
                else onAddCategory()
            },
            // Saving is only possible when the typed price is valid.
            enabled = !adding || parseAmount(price) != null,
            colors = ButtonDefaults.buttonColors(containerColor = leaf, contentColor = Color.White),
        ) {
            // The label follows the adding flag, just as the click handler does.
            Text(if (adding) "حفظ" else "إضافة فئة")
        }
    }
}
