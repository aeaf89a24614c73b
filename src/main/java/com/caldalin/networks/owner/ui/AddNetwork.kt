/*
 * The add-network form: name, location, a city from the catalogue, the billing mode with its terms
 * and the line fee, and how many networks the account has of its limit. The catalogue loads when
 * the form opens; the server's answer to a create (a bad field, the limit reached) shows in the
 * error banner.
 */
package com.caldalin.networks.owner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.owner.OwnerUi

/**
 * FlowRow, used for the city chips, requires this opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AddNetworkScreen(
    ui: OwnerUi,
    onName: (String) -> Unit,
    onLocation: (String) -> Unit,
    onCity: (String) -> Unit,
    onMode: (String) -> Unit,
    onCreate: () -> Unit,
    onClose: () -> Unit,
    onDismissError: () -> Unit,
) {
    // System back closes the form the same way as the top bar, instead of leaving the activity.
    BackHandler(onBack = onClose)
    // ui.catalog is read once into a local, so the null checks below can smart-cast it.
    val catalog = ui.catalog
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar("إضافة شبكة", onClose)
        // The form column scrolls, and imePadding keeps the focused field clear of the keyboard;
        // the content padding is inside the scroll, so it scrolls with the fields.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Errors from the server, such as the limit being reached, show at the top of the
            // form.
            ErrorBanner(ui.error, ui.retryUntilMillis, onDismiss = onDismissError)
            InputField(
                value = ui.netName, onValueChange = onName, label = "اسم الشبكة",
                modifier = Modifier.testTag("netName"), leadingIcon = Icons.Rounded.Router,
            )
            InputField(
                value = ui.netLocation, onValueChange = onLocation, label = "الموقع (اختياري)",
                modifier = Modifier.testTag("netLocation"), leadingIcon = Icons.Rounded.LocationOn,
            )
            Text("المدينة", color = Owner.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // With no catalogue there are no city chips, only a loading line while catalogLoading
            // is true and a failure line otherwise.
            if (catalog == null) {
                Text(if (ui.catalogLoading) "جارٍ تحميل المدن…" else "تعذر تحميل المدن", color = Owner.colors.muted, fontSize = 13.sp)
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is selected when its id equals netCityId, so an unknown or empty id
                    // selects none; a tap sends up the id, not the name.
                    catalog.cities.forEach { city -> Chip(city.name, ui.netCityId == city.id) { onCity(city.id) } }
                }
            }
            Text("نظام الفوترة", color = Owner.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Any mode other than "subscription" shows as commission at index 0; picking index 1
            // sends "subscription", and index 0 sends "reseller"; for example, an empty netMode
            // shows commission selected.
            val subscription = ui.netMode == "subscription"
            Segmented(listOf("عمولة", "اشتراك"), if (subscription) 1 else 0, { onMode(if (it == 1) "subscription" else "reseller") })
            // The terms panel and the network count both come from the catalogue, so they stay
            // hidden while it is null.
            if (catalog != null) {
                val terms = catalog.terms
                Panel(padding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)) {
                    if (subscription) {
                        // The subscription fee is shown per period of subscription_days days.
                        InfoRow("رسوم الاشتراك", "${plainAmount(terms.subscription_fee)} ريال / ${terms.subscription_days} يوم")
                    } else {
                        // In commission mode the platform's percentage cut of each sale is shown
                        // instead.
                        InfoRow("عمولة المنصة من كل بيع", "${plainAmount(terms.platform_margin_percent)}%")
                    }
                    Divider()
                    // The line-fee part is built from the terms and then invoked with the panel
                    // content's receiver, so it lays out inside the same panel below the divider.
                    AddNetworkLineFeePanel(terms)(this)
                }
                // How many networks the account has against its maximum, both from the catalogue.
                Text(
                    "شبكاتك ${catalog.networks_count} من ${catalog.networks_max}",
                    color = Owner.colors.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
            // While busy the button is disabled and shows a spinner, which blocks a second create
            // until the first one answers.
            PrimaryButton(
                text = "إنشاء الشبكة",
                onClick = onCreate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.busy,
                loading = ui.busy,
                icon = Icons.Rounded.Add,
            )
        }
    }
}
