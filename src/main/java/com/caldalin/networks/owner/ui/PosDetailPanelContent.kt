/*
 * Renders a point of sale's location, city and phone as ContactRows separated by Dividers, and
 * adds a dial button beside the phone when a number is present. The phone row is weighted inside a
 * Row so the button keeps its own width at the end. The Context is held only so the button's click
 * handler can start the dialer.
 */
package com.caldalin.networks.owner.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.LocationCity
import androidx.compose.material.icons.rounded.Place
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldalin.networks.owner.data.PosDetail

/** The panel's body: `الموقع` (place), `المدينة` (city), and `الجوال` (phone + `اتصال`). */
internal class PosDetailPanelContent(private val detail: PosDetail, private val context: Context) {
    @Composable
    operator fun ColumnScope.invoke() {
        ContactRow(Icons.Rounded.Place, "الموقع", detail.location)
        Divider()
        ContactRow(Icons.Rounded.LocationCity, "المدينة", detail.city)
        Divider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The phone row takes the remaining width; the call button follows it.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                ContactRow(Icons.Rounded.Call, "الجوال", detail.phone_number)
            }
            // isNotBlank hides the button for an empty or whitespace-only number such as "  ", so
            // a tel: URI with no digits is never built.
            if (detail.phone_number.isNotBlank()) {
                TonalButton(
                    text = "اتصال",
                    icon = Icons.Rounded.Call,
                    tone = Tone.Positive,
                    height = 36.dp,
                    onClick = {
                        runCatching {
                            // ACTION_DIAL opens the dialer with the number filled in rather than
                            // placing the call, and runCatching swallows any exception from
                            // startActivity so the tap does nothing instead of crashing.
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${detail.phone_number}")))
                        }
                    },
                )
            }
        }
    }
}
