/*
 * Shows or hides the paste panel, expanding and fading it in when it appears and shrinking and
 * fading it out when it leaves.
 */
package com.caldalin.networks.owner.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CategoryPasteAnimation(
    private val locked: Boolean,
    private val pasteOpen: MutableState<Boolean>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val paste: MutableState<String>,
    private val onImport: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        AnimatedVisibility(
            visible = pasteOpen.value && locked.not(),
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            CategoryPastePanel(filePicker, paste, onImport, pasteOpen)(this)
        }
    }
}
