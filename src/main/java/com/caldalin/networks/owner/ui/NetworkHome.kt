/*
 * The open network's frame: a top bar with back, the network's name and the tab's title, the
 * tab's pane (given by the caller) under pull-to-refresh, and the bottom tab bar of the five
 * owner tabs. Back, by the arrow or the system, returns to the networks list.
 */
package com.caldalin.networks.owner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.ScreenHeaderBackIcon
import com.caldalin.networks.owner.OwnerTab
import com.caldalin.networks.owner.OwnerUi

/** The tab bar's items, in OwnerTab's order. */
private val networkTabs = listOf(
    TabSpec(OwnerTab.Stock, "المخزون", "مخزون الكروت", Icons.Rounded.Inventory2, Icons.Outlined.Inventory2),
    TabSpec(OwnerTab.Sales, "المبيعات", "سجل المبيعات", Icons.AutoMirrored.Rounded.ReceiptLong, Icons.AutoMirrored.Outlined.ReceiptLong),
    TabSpec(OwnerTab.Pos, "نقاط البيع", "نقاط البيع المرتبطة", Icons.Rounded.Storefront, Icons.Outlined.Storefront),
    TabSpec(OwnerTab.Lines, "الخطوط", "الخطوط والتقارير", Icons.Rounded.PhoneIphone, Icons.Outlined.PhoneIphone),
    TabSpec(OwnerTab.Account, "الإعدادات", "إعدادات الشبكة", Icons.Rounded.Settings, Icons.Outlined.Settings),
)

/** [pane] is the selected tab's content; a pull on it calls [onPullRefresh]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NetworkHome(
    ui: OwnerUi,
    onBack: () -> Unit,
    onTab: (OwnerTab) -> Unit,
    onPullRefresh: () -> Unit,
    pane: @Composable () -> Unit,
) {
    BackHandler(onBack = onBack)
    val current = networkTabs.first { it.tab == ui.tab }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { ScreenHeaderBackIcon() }
            Column(Modifier.weight(1f)) {
                Text(
                    ui.selected?.name.orEmpty(), color = Owner.colors.ink, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(current.title, color = Owner.colors.muted, fontSize = 12.sp)
            }
        }
        PullToRefreshBox(ui.refreshing, onPullRefresh, Modifier.weight(1f).fillMaxWidth()) { pane() }
        NavigationBar(containerColor = Owner.colors.surface) {
            networkTabs.forEach { spec ->
                val selected = spec.tab == ui.tab
                NavigationBarItem(
                    selected = selected,
                    onClick = { onTab(spec.tab) },
                    icon = networkHomeTabIcon(selected, spec),
                    modifier = Modifier.testTag("tab-${spec.tab.name}"),
                    label = networkHomeTabLabel(spec, selected),
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Owner.colors.brandText,
                        selectedTextColor = Owner.colors.brandText,
                        indicatorColor = Owner.colors.brandSoft,
                        unselectedIconColor = Owner.colors.muted,
                        unselectedTextColor = Owner.colors.muted,
                    ),
                )
            }
        }
    }
}
