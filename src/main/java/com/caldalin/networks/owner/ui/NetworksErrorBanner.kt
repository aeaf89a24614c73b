/*
 * Wraps the error banner as a lazy-list item, passing it the owner UI's current error, its retry
 * deadline and the dismiss callback.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caldalin.networks.owner.OwnerUi

private class NetworksErrorBanner(
    private val ui: OwnerUi,
    private val onDismissError: () -> Unit,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.invoke() {
        ErrorBanner(ui.error, retryUntilMillis = ui.retryUntilMillis, onDismiss = onDismissError)
    }
}

/** The networks list's error item. */
internal fun networksErrorBanner(ui: OwnerUi, onDismissError: () -> Unit): LazyItemContent = NetworksErrorBanner(ui, onDismissError)
