/*
 * Renders the empty-state placeholder for the history list, with a receipt icon, a fixed title and
 * a subtitle chosen by the platform flag.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.runtime.Composable

class EmptyHistoryItem(
    private val platform: Boolean
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        EmptyState(
            icon = Icons.AutoMirrored.Outlined.ReceiptLong,
            title = "\u0644\u0627 \u062d\u0631\u0643\u0627\u062a \u0628\u0639\u062f",
            subtitle = if (platform) {
                "\u0633\u062a\u0638\u0647\u0631 \u0647\u0646\u0627 \u0627\u0644\u0645\u0628\u064a\u0639\u0627\u062a \u0648\u0627\u0644\u062a\u062d\u0648\u064a\u0644\u0627\u062a \u0648\u0627\u0644\u0631\u0633\u0648\u0645."
            } else {
                "\u0633\u062a\u0638\u0647\u0631 \u0647\u0646\u0627 \u0645\u0628\u064a\u0639\u0627\u062a \u0646\u0642\u0627\u0637 \u0627\u0644\u0628\u064a\u0639 \u0648\u0627\u0644\u062a\u062d\u0635\u064a\u0644\u0627\u062a."
            }
        )
    }
}
