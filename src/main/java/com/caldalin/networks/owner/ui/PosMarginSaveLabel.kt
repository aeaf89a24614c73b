/*
 * Draws a bold save label in a row, colored by a dirty flag that is fixed when the instance is
 * built.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private class PosMarginSaveLabel(private val dirty: Boolean) {
    /**
     * Because this is an extension operator on RowScope, an instance can be called like a
     * function, but only inside a Row's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The save label is highlighted only when there are unsaved changes.
        val brandTextColor = if (dirty) Owner.colors.brandText else Owner.colors.faint
        Text("حفظ", color = brandTextColor, fontWeight = FontWeight.Bold)
    }
}
