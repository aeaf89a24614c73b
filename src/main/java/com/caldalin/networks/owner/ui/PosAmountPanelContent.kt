/*
 * Builds the form for recording a collected amount: a header, a hint, a decimal amount field and a
 * submit button that share one caller-owned MutableState. Each edit passes through
 * sanitizeAmountInput before it is stored. The button reads the same state to decide whether it is
 * enabled. On submit the current text goes to onAdd and the field is cleared.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldalin.networks.stock.sanitizeAmountInput

/** The panel's body: an amount [InputField] and the `تسجيل` (log collection) button. */
private class PosAmountPanelContent(private val amount: MutableState<String>, private val onAdd: (String) -> Unit) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("تسجيل تحصيل", color = Owner.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            "يُعتمد المبلغ بعد موافقة نقطة البيع.",
            color = Owner.colors.muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field always displays the shared state, so the reset done on submit empties the
            // input as well.
            InputField(
                value = amount.value,
                onValueChange = { amount.value = sanitizeAmountInput(it) },
                label = "المبلغ",
                keyboard = KeyboardType.Decimal,
                trailing = "ريال",
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(10.dp))
            // onAdd runs before the reset so it receives the entered text. The button is enabled
            // only when amountOf returns a value whose sign is positive: a null result, "0" or a
            // negative value keeps it disabled, while "25" enables it if amountOf parses it.
            PrimaryButton(
                text = "تسجيل",
                onClick = {
                    onAdd(amount.value)
                    amount.value = ""
                },
                modifier = Modifier.padding(top = 6.dp),
                enabled = amountOf(amount.value)?.let { it.signum() > 0 } == true,
                height = 56.dp,
            )
        }
    }
}

/** The collection form in its panel, on the caller's text and setter. */
@Composable
internal fun AddCollectionForm(amount: String, onAmount: (String) -> Unit, onAdd: (String) -> Unit) =
    Panel { with(PosAmountPanelContent(SetterState(amount, onAmount), onAdd)) { invoke() } }
