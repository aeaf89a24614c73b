/*
 * Draws a bold fixed label whose colour follows the valid flag.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/* Label of the save button in EditCollectionDialog; dimmed while the input is not valid. */
@Composable
internal fun RowScope.EditCollectionDialogButton(valid: Boolean) {
    // Only the colour depends on valid: brandText when true, faint otherwise, while text and
    // weight stay fixed.
    Text(
        "\u062d\u0641\u0638",
        color = if (valid) Owner.colors.brandText else Owner.colors.faint,
        fontWeight = FontWeight.Bold,
    )
}
