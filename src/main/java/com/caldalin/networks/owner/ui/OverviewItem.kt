/*
 * Lazy-list item that shows the overview pager for the stock pane. It forwards the total item
 * count, the number of categories, the low and out counts and the two balances read from dash, and
 * it keeps no state of its own.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp
import com.caldalin.networks.owner.data.CategoryOut
import com.caldalin.networks.owner.data.DashboardOut

internal class OverviewItem(
    private val total: Int,
    private val categories: List<CategoryOut>,
    private val low: Int,
    private val out: Int,
    private val dash: DashboardOut?,
    private val onOpenHistory: () -> Unit,
) : @Composable (LazyItemScope, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -691502918,
                changed,
                -1,
                "com.caldalin.networks.owner.ui.OwnerStockPane.<anonymous>.<anonymous>.<anonymous> (OwnerStock.kt:189)",
            )
        }

        com.caldalin.networks.owner.ui.OverviewPager(
          totalItems = total
        , categoryCount = categories.size
        , lowCount = low
        , outCount = out
        , platformValue = amountOf(dash?.platform_balance)
        , posValue = amountOf(dash?.pos_balance)
        , onOpenHistory = onOpenHistory
        , modifier = bleed(m = androidx.compose.ui.Modifier, padding = 16.dp))

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }

}
