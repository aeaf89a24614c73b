/*
 * Lays out one outlet row from left to right: a 46dp avatar built from the name, a text column
 * that takes the leftover width, and a trailing arrow. Both text lines are capped at one line with
 * an ellipsis, so long values shorten instead of wrapping.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.owner.data.PosOutlet

/* Row of a linked point of sale in LinkedPane: avatar, name, non-blank city and location, arrow. */
@Composable
internal fun ColumnScope.LinkedRestaurantRow(outlet: PosOutlet) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(outlet.name, 46.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the column only the space left after the avatar, spacer and icon, which
        // keeps the arrow on screen when the text is long.
        Column(Modifier.weight(1f)) {
            Text(
                outlet.name,
                color = Owner.colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Blank parts are dropped before joining. City "A" with a blank location gives "A",
            // both filled give "A · B", and both blank give an empty line.
            Text(
                listOf(outlet.city, outlet.location).filter { !it.isBlank() }.joinToString(" \u00b7 "),
                color = Owner.colors.muted,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The null content description marks the arrow as decorative. The AutoMirrored icon flips
        // in right-to-left layouts.
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Owner.colors.faint)
    }
}
