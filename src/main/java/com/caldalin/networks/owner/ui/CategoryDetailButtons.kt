/*
 * Draws the two equal-width action buttons for a category detail list item. The first button
 * toggles the shared pasteOpen flag, and the second asks for a PDF export. The same pasteOpen
 * state is read by the paste panel classes, so flipping it here swaps this button's label and icon
 * and also shows or hides that panel.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class CategoryDetailButtons(
    private val pasteOpen: MutableState<Boolean>,
    private val locked: Boolean,
    private val onExport: () -> Unit,
    private val count: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Row(
            modifier = Modifier.padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The toggle is disabled while locked is true, but it does not reset pasteOpen, so an
            // already open panel is hidden only by the locked check in CategoryPasteAnimation.
            PrimaryButton(
                label = if (pasteOpen.value) "إغلاق" else "إضافة كروت",
                onClick = { pasteOpen.value = pasteOpen.value.not() },
                modifier = Modifier.weight(1f),
                enabled = locked.not(),
                height = 50.dp,
                icon = if (pasteOpen.value) Icons.Rounded.Close else Icons.Rounded.Add
            )
            // Export is enabled only when count is above zero, so with no cards onExport can never
            // fire from this button.
            TonalButton(
                label = "تصدير PDF",
                onClick = onExport,
                modifier = Modifier.weight(1f),
                enabled = count > 0,
                height = 50.dp,
                icon = Icons.Rounded.PictureAsPdf
            )
        }
    }
}
