/*
 * The signed-in owner's first screen: the networks from the repository as cards under a header
 * that adds one, an empty state with refresh, the error banner, pull-to-refresh, and the ways to
 * the account screen and out of the account. Like the other screens it only shows an OwnerUi
 * snapshot and reports every action upward.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.NetworkOut

/** The networks list; log out asks first, as on the account screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NetworksScreen(
    ui: OwnerUi,
    onOpen: (NetworkOut) -> Unit,
    onAdd: () -> Unit,
    onRefresh: () -> Unit,
    onAccount: () -> Unit,
    onLogout: () -> Unit,
    onDismissError: () -> Unit,
) {
    var confirmLogout by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("شبكاتي", color = Owner.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onAccount) { Icon(Icons.Rounded.AccountCircle, "حسابي", tint = Owner.colors.brandText) }
            IconButton(onClick = { confirmLogout = true }) {
                Icon(Icons.AutoMirrored.Rounded.Logout, "تسجيل الخروج", tint = Owner.colors.negative)
            }
        }
        PullToRefreshBox(ui.refreshing, onRefresh, Modifier.fillMaxSize()) {
            val networks = ui.networks
            LazyColumn(
                Modifier.fillMaxSize().navigationBarsPadding(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (ui.error != null || ui.retryUntilMillis > 0L) {
                    item { with(networksErrorBanner(ui, onDismissError)) { invoke() } }
                }
                item { with(networksSectionHeader(onAdd)) { invoke() } }
                if (networks.isEmpty()) {
                    item { with(networksEmptyState(onAdd, onRefresh)) { invoke() } }
                } else {
                    val content = NetworkItemContent(networks, onOpen)
                    items(
                        networks.size,
                        key = ItemKeyLookup({ it.id }, networks),
                        contentType = ItemContentTypeLookup({ "network" }, networks),
                    ) { with(content) { invoke(it) } }
                }
            }
        }
    }
    if (confirmLogout) {
        ConfirmDialog(
            title = "تسجيل الخروج",
            body = "هل تريد الخروج من حسابك على هذا الجهاز؟",
            confirmLabel = "خروج",
            tone = Tone.Negative,
            onConfirm = { confirmLogout = false; onLogout() },
            onDismiss = { confirmLogout = false },
        )
    }
}

/** One network: name, city and billing, whether it runs, and its stock at a glance. */
@Composable
internal fun NetworkCard(network: NetworkOut, onOpen: () -> Unit) {
    Panel(onClick = onOpen) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.Router, if (network.is_active) Tone.Brand else Tone.Neutral)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(network.name, color = Owner.colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                val billing = if (network.billing_mode == "subscription") "اشتراك" else "عمولة"
                Text(listOfNotNull(network.city, billing).joinToString(" · "), color = Owner.colors.muted, fontSize = 12.sp)
            }
            Pill(if (network.is_active) "تعمل" else "متوقفة", if (network.is_active) Tone.Positive else Tone.Negative)
            Chevron()
        }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill("${network.categories} فئة", Tone.Neutral)
            if (network.short_categories > 0) Pill("${network.short_categories} فئة قاربت على النفاد", Tone.Warn)
            network.platform_balance?.let { Pill("عند المنصة ${money(it)}", Tone.Brand) }
        }
    }
}
