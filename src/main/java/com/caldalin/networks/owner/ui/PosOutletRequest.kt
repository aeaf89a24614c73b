/*
 * Renders one outlet as a list card. Its icon, button label, style and action depend on whether
 * outlet.openQueue is positive, and the click always passes the whole outlet to onRequest.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.People
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldalin.networks.owner.data.PosOutlet

@Composable
private fun OutletItem(
    outlet: PosOutlet,
    dark: Boolean,
    onRequest: (PosOutlet) -> Unit,
) {
    // With openQueue 3, the card and button show the People icon and the queue-request label. With
    // 0, they show Notifications and the button uses the danger style. A negative count shows
    // Notifications without danger.
    ListCard(
        title = outlet.name,
        subtitle = "${outlet.location} · ${outlet.category}",
        icon = if (outlet.openQueue > 0) Icons.Rounded.People else Icons.Rounded.Notifications,
        dark = dark,
        trailing = {
            PrimaryButton(
                label = if (outlet.openQueue > 0) "طلب Queue" else "يقبل الآن",
                modifier = Modifier.width(124.dp),
                icon = if (outlet.openQueue > 0) Icons.Rounded.People else Icons.Rounded.Notifications,
                danger = outlet.openQueue == 0,
                onClick = { onRequest(outlet) },
            )
        },
    )
}
