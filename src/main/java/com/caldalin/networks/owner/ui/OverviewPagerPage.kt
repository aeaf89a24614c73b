/*
 * Renders one page of a horizontal overview pager from figures fixed at construction. The pager's
 * content lambda calls invoke with each page index. Each call reads the shared PagerState's
 * current page and scroll fraction to work out how far that page is from centre, and scales and
 * fades it to match. Page 0 sums two nullable balances and breaks them down by holder. Every other
 * index shows card-stock counts.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import kotlin.math.abs

/**
 * The animated overview-pager page content. It captures the stats and the pager state, then
 * renders either the balance hero (page 0) or the cards hero (any other page), both scaled and
 * faded as the page scrolls.
 */
private class OverviewPagerPage(
    private val pager: PagerState,
    private val platform: BigDecimal?,
    private val pos: BigDecimal?,
    private val onOpenHistory: () -> Unit,
    private val total: Int,
    private val categories: Int,
    private val low: Int,
    private val out: Int,
) {
@OptIn(ExperimentalFoundationApi::class)
@Composable
    operator fun invoke(pagerScope: PagerScope, p: Int) {
        // Distance in pages from the centred position, e.g. current page 1 scrolled 0.25 toward
        // page 2 gives for p = 2 abs(-1 + 0.25) = 0.75.
        val offset = abs((pager.currentPage - p) + pager.currentPageOffsetFraction)
        val f = 1f - offset.coerceIn(0f, 1f) // 1 = centered, 0 = fully adjacent
        // Pages two or more positions away are clamped to f = 0, so they share the adjacent page's
        // look.
        Box(
            modifier = Modifier.graphicsLayer {
                // With f = 0.25 from the example, s = 0.925 and alpha = 0.625, so scale stays
                // within 0.90–1.0 and alpha within 0.5–1.0.
                val s = 0.90f + 0.10f * f // zoomed in when current, smaller otherwise
                scaleX = s
                scaleY = s
                alpha = 0.5f + 0.5f * f
            },
            contentAlignment = Alignment.TopStart,
        ) {
            // Only index 0 is the balance page, and any other index, however large, renders the
            // stock page.
            if (p == 0) {
                // Combined on-hand total; null (shown as —) when both amounts are unknown.
                val total = if (platform == null && pos == null) null
                else (platform ?: BigDecimal.ZERO) + (pos ?: BigDecimal.ZERO)
                // In this branch `total` is the local sum, which shadows the Int field of the same
                // name. If only one amount is known, e.g. platform 10 with pos null, the sum is 10
                // rather than the dash.
                OverviewCard(
                    title = "رصيدك الحالي",
                    value = total?.let { balanceMoney(it) } ?: "—",
                    unit = if (total != null) "ريال" else null,
                    valueFontSize = 26.sp,
                    // Tapping the card opens this number's history.
                    onClick = onOpenHistory,
                ) {
                    // The on-hand amount per holder (platform / POS).
                    HeroStat("عند المنصة", platform?.let { balanceMoney(it) } ?: "—", Modifier.weight(1f))
                    HeroStat("عند نقاط البيع", pos?.let { balanceMoney(it) } ?: "—", Modifier.weight(1f))
                }
            } else {
                // Card stock quick-stats as hero stat boxes.
                OverviewCard("الكروت المتاحة للبيع", BigDecimal.valueOf(total.toLong()).grouped(), null) {
                    // The headline above goes through BigDecimal so the Int field can use
                    // grouped(), while these counts use plain toString().
                    HeroStat("الفئات", categories.toString(), Modifier.weight(1f))
                    HeroStat("منخفضة", low.toString(), Modifier.weight(1f))
                    HeroStat("نفدت", out.toString(), Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The stock tab's overview: the balance page, then the card stock page. Both pages are kept
 * composed, and the neighbour of the centred page peeks in at the side.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun OverviewPager(
    totalItems: Int,
    categoryCount: Int,
    lowCount: Int,
    outCount: Int,
    platformValue: BigDecimal?,
    posValue: BigDecimal?,
    onOpenHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val pager = rememberPagerState { 2 }
    HorizontalPager(
        pager,
        modifier,
        contentPadding = PaddingValues(horizontal = 20.dp),
        beyondViewportPageCount = 1,
        pageSpacing = 4.dp,
    ) { p ->
        OverviewPagerPage(pager, platformValue, posValue, onOpenHistory, totalItems, categoryCount, lowCount, outCount)(this, p)
    }
}

/** A hero card headed by a title and one large value (with its unit), over a row of stats. */
@Composable
private fun OverviewCard(
    title: String,
    value: String,
    unit: String?,
    valueFontSize: TextUnit = 24.sp,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    HeroCard(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier) {
        Text(title, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = Color.White, fontSize = valueFontSize, fontWeight = FontWeight.Bold, style = amountStyle)
            if (unit != null) {
                Spacer(Modifier.width(6.dp))
                Text(unit, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}
