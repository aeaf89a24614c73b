/*
 * The pieces OwnerPosPane calls by names of its own. An outlet row also shows the outlet's link
 * status once it has one, so a link request's result shows on the outlet. The detail header sums
 * up what the outlet sold, what was collected and what it owes, and opens the activity log.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.rounded.AddBusiness
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.owner.data.PosDetail
import com.caldalin.networks.owner.data.PosOutlet

@Composable
internal fun LinkedFabIcon() = Icon(Icons.Rounded.AddBusiness, null)

@Composable
internal fun LinkedFabText() = Text("إضافة نقطة بيع")

/** An outlet as a tappable panel; [onClick] gets the outlet (open it, or request a link). */
@Composable
internal fun PosOutletRow(outlet: PosOutlet, onClick: (PosOutlet) -> Unit) {
    Panel(onClick = LinkedPaneOpenOutlet(onClick, outlet), contentPadding = PaddingValues(14.dp)) {
        LinkedRestaurantRow(outlet)
        when (outlet.link_status) {
            null -> Unit
            "linked" -> LinkStatus("مرتبطة بالشبكة", Tone.Positive)
            "pending" -> LinkStatus("طلب الربط بانتظار الموافقة", Tone.Warn)
            else -> LinkStatus(outlet.link_status, Tone.Neutral)
        }
    }
}

@Composable
private fun LinkStatus(text: String, tone: Tone) {
    Spacer(Modifier.height(8.dp))
    Pill(text, tone)
}

@Composable
internal fun PosSearchLoading() = LoadingBox(Modifier.fillMaxWidth().padding(vertical = 48.dp))

@Composable
internal fun PosSearchEmpty() =
    EmptyState(Icons.Rounded.SearchOff, "لا نتائج", "جرّب اسماً أو رقم جوال آخر، أو مدينة أخرى.")

@Composable
internal fun ActivityLoading() = LoadingBox(Modifier.fillMaxWidth().padding(vertical = 48.dp))

@Composable
internal fun ActivityEmpty() =
    EmptyState(Icons.AutoMirrored.Outlined.ReceiptLong, "لا حركات بعد", "ستظهر هنا تحصيلات نقطة البيع ومبيعاتها.")

/** What the outlet owes, with its sales and collections, and the way to its activity log. */
@Composable
internal fun PosDetailHeader(detail: PosDetail, onShowActivity: () -> Unit) {
    HeroCard {
        Text("المستحق على نقطة البيع", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
        Text(
            "${money(detail.owed)} ريال", color = Color.White, fontSize = 30.sp,
            fontWeight = FontWeight.Bold, style = amountStyle,
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HeroStat("المبيعات", money(detail.sales_total), Modifier.weight(1f))
            HeroStat("المحصّل", money(detail.collected_total), Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        TonalButton("سجل الحركات", onShowActivity, Modifier.fillMaxWidth(), icon = Icons.Rounded.History)
    }
}

/** A state that reads the caller's value and writes through its setter, for parts that take a MutableState. */
internal class SetterState<T>(private val current: T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = current
        set(v) = write(v)
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = write
}
