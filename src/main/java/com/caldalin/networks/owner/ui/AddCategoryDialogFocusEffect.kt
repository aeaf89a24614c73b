/*
 * Coroutine body that, when launched in a scope, asks the given FocusRequester to take input
 * focus.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class AddCategoryDialogFocusEffect(private val focus: FocusRequester,) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // A failed focus request is ignored.
    runCatching { focus.requestFocus() }
  }
}
