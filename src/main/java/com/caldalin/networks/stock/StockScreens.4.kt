package com.caldalin.networks.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldalin.networks.core.ui.Cream
import com.caldalin.networks.core.ui.ForestDeep
import com.caldalin.networks.core.ui.ForestMid
import com.caldalin.networks.core.ui.Leaf
import com.caldalin.networks.core.ui.Line
import com.caldalin.networks.core.ui.Muted
import com.caldalin.networks.core.ui.WarnAmber

// ── Stock ───────────────────────────────────────────────────────────────────

// ── Small themed components ─────────────────────────────────────────────────

@Composable
private fun CategoryStockRow(
    label: String,
    count: Int,
    lowStock: Boolean,
    selected: Boolean,
    showDot: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    // The single shape is used by both clip and border, so the fill and the outline follow the
    // same 12dp corners; because clip comes first, everything drawn after it, including the click
    // ripple, stays inside the rounded bounds.
    val shape = RoundedCornerShape(12.dp)
    // Selection changes both the fill (ForestMid at 0.95 alpha instead of opaque) and the outline
    // (Leaf instead of Line); when onLongClick is null, only taps are handled.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) ForestMid.copy(alpha = 0.95f) else ForestMid)
            .border(1.dp, if (selected) Leaf else Line, shape)
            // combinedClickable handles both taps and long-press on the
            // same element.
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With showDot false, the dot and its 10dp spacer are both left out, so the label starts
        // right after the 12dp padding.
        if (showDot) {
            // Selection indicator: filled Leaf dot when selected, otherwise
            // a ForestDeep dot with a Line border.
            Box(
                Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(if (selected) Leaf else ForestDeep)
                    .border(1.dp, if (selected) Leaf else Line, CircleShape),
            )
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives the label all the width left after the fixed-size items, which pushes
        // the low-stock tag and the count to the row's far edge.
        Text(
            label,
            Modifier.weight(1f),
            color = Cream,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The lowStock flag alone drives both the amber tag and the amber count below; the count's
        // value never decides this.
        if (lowStock) {
            // The tag is a fixed literal in smaller 11sp type than the count.
            Text(
                "منخفض",
                color = WarnAmber,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // This 8dp gap exists only when the tag is shown, keeping it apart from the count.
            Spacer(Modifier.width(8.dp))
        }
        // The count is printed with plain toString, with no grouping, so 1200 shows as "1200" and
        // -3 as "-3".
        Text(
            count.toString(),
            color = if (lowStock) WarnAmber else Muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
