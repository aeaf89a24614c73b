/*
 * Renders one card row in a lazy list and copies that card's SMS text when tapped. The shared
 * copiedId holds a single id, so copying one card moves the copied mark off any card copied
 * earlier.
 */
package com.caldalin.networks.owner.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldalin.networks.owner.data.CardOut
import com.caldalin.networks.stock.cardSmsBody

internal class CardItemContent(
    private val items: List<CardOut>,
    private val context: Context,
    private val networkName: String,
    private val label: String,
    private val copiedId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
    // items[index] throws if index is outside the list, so the list's item count must match
    // items.size.
    val c = items[index]
    CardRow(
        c,
        copied = copiedId.value == c.id,
        onCopy = {
            // Copy the card's SMS body to the clipboard.
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(
                    ClipData.newPlainText(
                        "t4l-card",
                        cardSmsBody(networkName, label, c.username, c.password),
                    ),
                )
            copiedId.value = c.id
        },
    )
        }
    }
}
