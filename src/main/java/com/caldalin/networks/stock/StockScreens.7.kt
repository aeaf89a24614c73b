/*
 * Private UI helpers for this package: a themed outlined text-field color set, a centered muted
 * message for empty content, and a clipboard copy of a card's SMS text built by cardSmsBody from
 * the network name, price letter, username and password.
 */
package com.caldalin.networks.stock

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.cream
import com.caldalin.networks.core.ui.leaf
import com.caldalin.networks.core.ui.line
import com.caldalin.networks.core.ui.muted

/**
 * Text and cursor stay cream in both states, labels stay muted, and only the border changes, from
 * line to leaf on focus.
 */
@Composable
private fun stockFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = cream, unfocusedTextColor = cream,
    focusedBorderColor = leaf, unfocusedBorderColor = line,
    cursorColor = cream, focusedLabelColor = muted, unfocusedLabelColor = muted,
)

@Composable
private fun EmptyState(text: String) {
    // fillMaxSize centers the message within whatever space the caller gives it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = muted, fontSize = 16.sp, textAlign = TextAlign.Center)
    }
}

/** Copies a card's SMS body to the clipboard. */
private fun copyCard(
    context: Context,
    networkName: String,
    priceLetter: String,
    card: StockCard,
) {
    // If the clipboard service is unavailable, the copy does nothing.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    // Setting the primary clip replaces whatever was on the clipboard before.
    clipboard.setPrimaryClip(
        ClipData.newPlainText(
            "t4l-card",
            cardSmsBody(networkName, priceLetter, card.username, card.password),
        )
    )
}
