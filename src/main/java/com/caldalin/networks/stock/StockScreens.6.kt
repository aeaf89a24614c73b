/*
 * Renders one stock card as a rounded row showing its username, its password when it differs, and
 * its status, with a copy button whose label follows a caller-supplied copied flag.
 */
package com.caldalin.networks.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.cream
import com.caldalin.networks.core.ui.forestMid
import com.caldalin.networks.core.ui.leaf
import com.caldalin.networks.core.ui.muted
import com.caldalin.networks.core.ui.warnAmber

@Composable
private fun StockCardRow(card: StockCard, copied: Boolean, onCopy: () -> Unit) {
    // Only the exact status "reserved" picks the first label; any other value, including an empty
    // or unknown one, shows the second.
    val statusText = if (card.status == "reserved") "محجوز" else "متاح"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(forestMid)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all width the button leaves, keeping the button at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(card.username, color = cream, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The password line is only shown when it differs from the username
            if (card.password != card.username) {
                Text(card.password, color = muted, fontSize = 12.sp)
            }
            // The same "reserved" check colours the status warnAmber; every other status stays
            // muted.
            Text(statusText, color = if (card.status == "reserved") warnAmber else muted, fontSize = 11.sp)
        }
        // The row never sets copied itself; the caller must update it after onCopy so the label
        // changes.
        TextButton(onClick = onCopy) {
            Text(if (copied) "نُسخ" else "نسخ", color = leaf, fontSize = 13.sp)
        }
    }
}
