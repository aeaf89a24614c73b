/*
 * Draws a bold save label in a row, colored by a dirty flag that is fixed when the instance is
 * built.
 * PosMarginPanel, below, is the margin field whose save button wears it.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.stock.sanitizeAmountInput

private class PosMarginSaveLabel(private val dirty: Boolean) {
    /**
     * Because this is an extension operator on RowScope, an instance can be called like a
     * function, but only inside a Row's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The save label is highlighted only when there are unsaved changes.
        val labelColor = if (dirty) Owner.colors.brandText else Owner.colors.faint
        Text("حفظ", color = labelColor, fontWeight = FontWeight.Bold)
    }
}

/**
 * The network-wide POS margin: a percent field (cleaned as typed) and its save button, whose label
 * is highlighted while the text differs from the margin the network holds.
 */
@Composable
internal fun PosMarginPanel(ui: OwnerUi, onText: (String) -> Unit, onSave: () -> Unit) {
    val saved = ui.dashboard?.network?.pos_margin_percent?.let { plainAmount(it) }
    val dirty = ui.posMargin.isNotBlank() && ui.posMargin != saved
    Panel(contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            InputField(
                ui.posMargin, { onText(sanitizeAmountInput(it)) }, "نسبة نقاط البيع من المبيعات",
                Modifier.weight(1f), keyboardType = KeyboardType.Decimal, unit = "%",
            )
            TextButton(onClick = onSave, enabled = dirty) { with(PosMarginSaveLabel(dirty)) { invoke() } }
        }
    }
}
