/*
 * Renders the owner's ledger screen: a platform/POS channel switch, a strip of linked POS stores
 * in POS mode, a balance card, and a day-grouped list of entries that opens a details sheet on
 * tap. All data arrives in the OwnerUi snapshot, and user actions leave only through the
 * onChannel, onTogglePos and onLoadMore callbacks. The only local state is the selected entry and
 * the list scroll state. ledgerRows flattens entries into header and entry rows for the
 * LazyColumn. Paging is requested when scrolling reaches the last row, and again when a short page
 * leaves that row still visible.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Percent
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.LedgerEntryOut
import com.caldalin.networks.owner.data.OwnerTime
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Flattens entries into a Day header followed by that day's Entry rows. groupBy keeps the order in
 * which each day label first appears, and the order within each group. Entries with the same label
 * that are not adjacent still end up under the first header. For example, labels A, A, B give
 * Day(A), Entry(first, not last), Entry(not first, last), Day(B), Entry(first, last). An empty
 * input gives an empty list.
 */
private fun ledgerRows(entries: List<LedgerEntryOut>): List<LedgerRow> {
    val out = ArrayList<LedgerRow>()
    entries.groupBy { OwnerTime.dayLabel(it.created_at) }.forEach { (day, list) ->
        out += LedgerRow.Day(day)
        // A day with a single entry marks it both first and last, so EntryRow rounds all four
        // corners at 20dp.
        list.forEachIndexed { i, entry -> out += LedgerRow.Entry(entry, i == 0, i == list.lastIndex) }
    }
    return out
}

// ── Kind → icon ──
private fun kindIcon(kind: String): ImageVector = when (kind) {
    "pos_collection" -> Icons.Rounded.Savings
    "pos_sale" -> Icons.Rounded.Storefront
    "pos_platform_fee" -> Icons.Rounded.Percent
    "subscription_payment" -> Icons.Rounded.Payments
    "platform_payout" -> Icons.Rounded.AccountBalanceWallet
    "owner_payment" -> Icons.Rounded.Payments
    "platform_sale" -> Icons.Rounded.ShoppingCart
    "subscription_fee" -> Icons.Rounded.Autorenew
    "subscription_credit" -> Icons.Rounded.Autorenew
    else -> Icons.Rounded.SwapVert
}

// ═══════════════════════════════════════════════════════════════════════
//  Ledger — channel switch, POS strip, then the balance card and the
//  day-grouped movements.
// ═══════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerLedgerPane(
    ui: OwnerUi,
    onChannel: (String) -> Unit,
    onTogglePos: (String) -> Unit,
    onLoadMore: () -> Unit,
) {
    // The tapped entry, if any — drives the details sheet.
    val selected = remember { mutableStateOf<LedgerEntryOut?>(null) }

    // Infinite scroll: once the last row is visible, pull the next page. The
    // listener reads the latest `ui.ledgerHasMore` each time without re-binding.
    val lazyState = rememberLazyListState()
    // rememberUpdatedState lets the long-running effect below read the current hasMore and
    // callback without being restarted when they change.
    val hasMore = rememberUpdatedState(ui.ledgerHasMore)
    val loadMore = rememberUpdatedState(onLoadMore)
    // Keyed only on lazyState, so the scroll listener lives as long as this composable and is not
    // torn down on every ui update.
    LaunchedEffect(lazyState) {
        // distinctUntilChanged passes on only the transition into the at-end state. Sitting at the
        // end, or scrolling within it, does not request again until the user leaves the end and
        // returns.
        snapshotFlow {
            val total = lazyState.layoutInfo.totalItemsCount
            // With no visible items the index defaults to 0.
            val last = lazyState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Without the total > 0 guard, an empty layout would count as at the end, because 0 >=
            // -1. Example: 12 items with index 11 visible gives true.
            total > 0 && last >= total - 1
        }
            .distinctUntilChanged()
            .collect { atEnd -> if (atEnd && hasMore.value) loadMore.value() }
    }
    // Also prefetch if the page came back short (fewer rows than the screen).
    LaunchedEffect(ui.ledgerEntries.size, ui.ledgerHasMore) {
        // Restarts whenever the entry count or hasMore changes. If a new page still fits on
        // screen, the at-end flag above stays true, so that flow emits nothing new. This check
        // covers that case.
        val total = lazyState.layoutInfo.totalItemsCount
        val last = lazyState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        // Calls onLoadMore directly rather than loadMore.value, because this effect already
        // restarts with fresh ui values.
        if (ui.ledgerHasMore && total > 0 && last >= total - 1) onLoadMore()
    }

    // Any channel other than "platform" is treated as POS.
    val isPlatform = ui.ledgerChannel == "platform"
    // Rows are rebuilt only when ledgerEntries changes, not on unrelated ui updates.
    val rows = remember(ui.ledgerEntries) { ledgerRows(ui.ledgerEntries) }

    // Switching the channel/store should always start at the top.
    LaunchedEffect(ui.ledgerChannel, ui.ledgerPos) { lazyState.scrollToItem(0) }

    Column(Modifier.fillMaxSize()) {
        // Segmented switch between the platform and POS channels.
        val channelIndex = if (isPlatform) 0 else 1
        // Index 0 maps to "platform" and any other index to "pos". This mirrors channelIndex
        // above, so the switch and the channel stay in step.
        Segmented(
            items = listOf("المنصة", "نقاط البيع"),
            selected = channelIndex,
            onSelect = { onChannel(if (it == 0) "platform" else "pos") },
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp),
        )

        // The store strip appears only in POS mode, and only when at least one store is linked.
        if (!isPlatform && ui.posLinked.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.padding(top = 12.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The channel header is the first, unkeyed item and scrolls with the stores.
                item { PosChannelHeader(ui, onChannel) }
                // Keying by id keeps each card's composition attached to its store if the list
                // reorders.
                items(ui.posLinked, key = { it.id }) { p ->
                    val active = p.id in ui.ledgerPos
                    val ink = Owner.colors.brand // outlets carry no colour of their own
                    // ledgerPos is a collection, so several stores can be active at once. Tapping
                    // a card toggles its id through onTogglePos. Active cards use the brand colour
                    // as a 16% tint and as the border; inactive cards use the theme's card tint
                    // and line colours.
                    TapCard(
                        onClick = { onTogglePos(p.id) },
                        pressedScale = 0.95f,
                        shape = RoundedCornerShape(20.dp),
                        containerColor = if (active) ink.copy(alpha = 0.16f) else Owner.colors.cardTint,
                        elevation = 0.dp,
                        border = BorderStroke(1.dp, if (active) ink else Owner.colors.line),
                    ) {
                        Row(
                            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                        ) {
                            // A small dot in the brand colour.
                            Box(Modifier.size(7.dp).background(ink, CircleShape))
                            Text(p.name, color = Owner.colors.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        // Fills the remaining height; the reload spinner floats over the list.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Shares lazyState with the paging effects and the scroll-to-top effect, which all
            // read or move this list.
            LazyColumn(
                state = lazyState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
            ) {
                // The balance card is always item 0, so scrollToItem(0) on a channel change lands
                // on it.
                item(key = "balance") {
                    Box(Modifier.debugTag("ledger-balance")) {
                        // The ledger page's platform balance, or the total of the POS channel
                        // (of the chosen stores only, when some are chosen).
                        BalanceHeroItem(isPlatform, ui).invoke(this@item)
                    }
                }
                // First paint only — once data is on screen a reload never swaps this in.
                if (ui.ledgerLoading && ui.ledgerEntries.isEmpty()) {
                    item(key = "loading") { LedgerLoadingRow() }
                } else if (ui.ledgerEntries.isEmpty()) {
                    item(key = "empty") { EmptyLedgerRow(isPlatform) }
                } else {
                    // Each row is keyed by LedgerRow.key, so scroll position holds when a page is
                    // appended.
                    items(rows, key = { it.key }) { row ->
                        when (row) {
                            is LedgerRow.Day -> DayHeader(row.label)
                            is LedgerRow.Entry -> EntryRow(row) { selected.value = row.entry }
                        }
                    }
                }
            }
            // A reload with rows already on screen shows a floating spinner instead.
            if (ui.ledgerLoading && ui.ledgerEntries.isNotEmpty()) {
                // Anchored at the bottom centre of the list area, over the rows, so the list
                // layout does not shift while reloading.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp)
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Owner.colors.surface)
                        .border(1.dp, Owner.colors.line, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        Modifier.size(22.dp), color = Owner.colors.brand, strokeWidth = 2.5.dp,
                    )
                }
            }
        }
    }

    // Details for the tapped movement.
    selected.value?.let { entry ->
        ModalBottomSheet(
            onDismissRequest = { selected.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Owner.colors.surface,
        ) {
            EntryReceipt(entry)
        }
    }
}

// ── Hero balance card ────────────────────────────────────────────────────
/** The card as BalanceHeroItem calls it: a balance not loaded yet shows "0". */
@Composable
internal fun BalanceHero(label: String, balance: String?) = BalanceHero(label, balance ?: "0", Modifier)

@Composable
private fun BalanceHero(label: String, amount: String, modifier: Modifier = Modifier) {
    // When amountOf yields null, the card shows a dash and hides the currency label.
    val n = amountOf(amount)
    HeroCard(modifier) {
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(n?.let { signedMoney(it) } ?: "—", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold, style = amountStyle)
            if (n != null) {
                Spacer(Modifier.width(6.dp))
                Text("ريال", modifier = Modifier.padding(bottom = 7.dp), color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp)
            }
        }
    }
}

// ── Movement row ─────────────────────────────────────────────────────────
@Composable
internal fun EntryRow(e: LedgerRow.Entry, onClick: () -> Unit) {
    val amt = amountOf(e.entry.amount)
    // A parsed zero is Neutral and a parsed negative is Negative. Both positive values and
    // unparseable amounts fall to Positive.
    val tone = when { amt != null && amt.signum() == 0 -> Tone.Neutral; amt != null && amt.signum() < 0 -> Tone.Negative; else -> Tone.Positive }
    // The first entry of a day gets 20dp top corners and the last gets 20dp bottom corners; middle
    // rows use 6dp. With the 2dp gap this draws the day as one rounded block.
    val topR = if (e.first) 20.dp else 6.dp
    val bottomR = if (e.last) 20.dp else 6.dp
    val shape = RoundedCornerShape(topStart = topR, topEnd = topR, bottomStart = bottomR, bottomEnd = bottomR)
    // Entries within a day are merged into one rounded group by tapered corners.
    Column(Modifier.padding(bottom = if (e.last) 0.dp else 2.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Owner.colors.surface)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon comes from the entry kind, with unknown kinds using SwapVert. The colour
            // comes from the sign-based tone.
            IconBadge(kindIcon(e.entry.kind), tone, size = 42.dp, shape = CircleShape)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(e.entry.title, color = Owner.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Joins a non-blank detail and a non-blank clock time with " · ". If both are
                // blank, the line is empty.
                Text(
                    listOfNotNull(e.entry.detail?.ifBlank { null }, OwnerTime.clock(e.entry.created_at).ifBlank { null }).joinToString(" · "),
                    color = Owner.colors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            // An amount that cannot be parsed is shown as its raw string.
            Text(
                amt?.let { signedMoney(it) } ?: e.entry.amount,
                fontSize = 15.sp, fontWeight = FontWeight.Bold, style = amountStyle, color = fg(tone),
            )
        }
    }
}

// ── Entry details sheet ──────────────────────────────────────────────────
@Composable
private fun EntryReceipt(e: LedgerEntryOut) {
    val amt = amountOf(e.amount)
    // Uses the same tone rule as EntryRow, so a list row and its sheet show the same colour.
    val tone = when { amt != null && amt.signum() == 0 -> Tone.Neutral; amt != null && amt.signum() < 0 -> Tone.Negative; else -> Tone.Positive }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).navigationBarsPadding().padding(bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Uses the same kind-to-icon mapping as the list row, drawn larger.
        IconBadge(kindIcon(e.kind), tone, size = 64.dp, shape = CircleShape)
        Spacer(Modifier.height(12.dp))
        Text(e.title, color = Owner.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                amt?.let { signedMoney(it) } ?: e.amount,
                fontSize = 34.sp, fontWeight = FontWeight.Bold, style = amountStyle, color = fg(tone),
            )
            Spacer(Modifier.width(6.dp))
            // Unlike BalanceHero, the currency label is shown even when the amount could not be
            // parsed.
            Text("ريال", modifier = Modifier.padding(bottom = 7.dp), color = Owner.colors.muted, fontSize = 15.sp)
        }
        // The sheet shows the full formatted timestamp, whereas the list row shows only the clock.
        Text(OwnerTime.formatIso(e.created_at), color = Owner.colors.muted, fontSize = 13.sp)

        Spacer(Modifier.height(16.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Owner.colors.raised).padding(horizontal = 16.dp, vertical = 6.dp),
        ) {
            // The time line is dropped; the timestamp is already shown above.
            val lines = e.lines.filterNot { it.label == "الوقت" }
            // Copied to a local val so the null and blank checks below apply to one stable value.
            val detail = e.detail
            // The detail gets its own row only when no remaining line already carries the same
            // value, so it is never shown twice.
            if (!detail.isNullOrBlank() && lines.none { it.value == detail }) {
                InfoRow("التفاصيل", detail)
                // A divider is added only when lines follow the detail row.
                if (lines.isNotEmpty()) Divider()
            }
            lines.forEachIndexed { i, line ->
                InfoRow(line.label, line.value)
                // Dividers go between lines, with none after the last one.
                if (i != lines.lastIndex) Divider()
            }
            // When there is neither a detail nor any line, the entry title is shown as a fallback
            // so the card is never empty.
            if (lines.isEmpty() && detail.isNullOrBlank()) {
                InfoRow("النوع", e.title)
            }
        }
    }
}
