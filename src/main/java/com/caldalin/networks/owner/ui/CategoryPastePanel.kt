/*
 * Places the paste content inside a Panel and passes Panel's content receiver on as the
 * ColumnScope that CategoryPasteContent needs.
 */
package com.caldalin.networks.owner.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CategoryPastePanel(
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val paste: MutableState<String>,
    private val onImport: (String) -> Unit,
    private val pasteOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = with(scope) {
        Panel {
            // The wrapper is rebuilt on every recomposition, which is harmless because all state
            // lives in the MutableState objects passed through.
            CategoryPasteContent(filePicker, paste, onImport, pasteOpen)(this)
        }
    }
}
