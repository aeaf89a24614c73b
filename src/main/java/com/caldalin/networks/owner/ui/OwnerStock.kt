/*
 * The Stock tab of an open network: the card stock pane of stock/StockScreens.kt fed from the
 * dashboard, with the balance and stock overview above the categories and the category's POS
 * terms in its detail view. Every action is the view model's; a failed one shows in the error
 * banner above the pane.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.CardOut
import com.caldalin.networks.owner.data.CategoryOut
import com.caldalin.networks.owner.data.toStock
import com.caldalin.networks.owner.percentText
import com.caldalin.networks.stock.CardRow
import com.caldalin.networks.stock.CategoryStockTake
import com.caldalin.networks.stock.LowStock
import com.caldalin.networks.stock.StockPane
import com.caldalin.networks.stock.categoryLabel

/** [onOpenHistory] opens the history of the balances (the Sales tab). */
@Composable
internal fun OwnerStockPane(
    ui: OwnerUi,
    onAddCategory: (String, String) -> Unit,
    onDeleteCategories: (List<String>) -> Unit,
    onExtractThenDelete: (List<String>, (List<CategoryStockTake>) -> Unit) -> Unit,
    onImportCards: (String, String) -> Unit,
    onClearImportResult: () -> Unit,
    onSaveCategoryPos: (categoryId: String, mode: String, value: String) -> Unit,
    onOpenHistory: () -> Unit,
    onDismissMessage: () -> Unit,
) {
    val dash = ui.dashboard
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 20.dp)) { ErrorBanner(ui.error, ui.retryUntilMillis, onDismissMessage) }
        if (dash == null) {
            if (ui.loadingDash) LoadingBox()
            return@Column
        }
        // Low is under the stock pane's 50 cards but not out.
        val counts = dash.categories.map { it.available_count }
        StockPane(
            title = "الفئات",
            subtitle = "${dash.categories.size} فئة · ${counts.sum()} كرت",
            categories = dash.categories.map { it.toStock() },
            cards = dash.cards.map { it.toStock() },
            networkName = dash.network.name,
            locked = !dash.network.is_active,
            lockReason = "الشبكة متوقفة",
            importMessage = ui.stockMessage,
            detailMessage = ui.importResult,
            onAdd = onAddCategory,
            onDeleteMany = onDeleteCategories,
            onExtractThenDelete = onExtractThenDelete,
            onImport = onImportCards,
            onClearImport = onClearImportResult,
            headerExtra = {
                OverviewPager(
                    totalItems = counts.sum(),
                    categoryCount = counts.size,
                    lowCount = counts.count { it in 1 until LowStock },
                    outCount = counts.count { it == 0 },
                    platformValue = amountOf(dash.platform_balance),
                    posValue = amountOf(dash.pos_balance),
                    onOpenHistory = onOpenHistory,
                    modifier = Modifier.bleed(20.dp).padding(vertical = 12.dp),
                )
            },
            categoryExtra = { shown ->
                dash.categories.find { it.id == shown.id }?.let { category ->
                    CategoryPosPanel(category, percentText(dash.network.pos_margin_percent)) { picked, _, mode ->
                        onSaveCategoryPos(category.id, mode, picked)
                    }
                }
            },
        )
    }
}

/** The owner pieces' card row: the stock pane's, for a card of the dashboard. */
@Composable
internal fun CardRow(card: CardOut, copied: Boolean, onCopy: () -> Unit) = CardRow(card.toStock(), copied, onCopy)

/** A category's label as the stock pane writes it: its price, else its name. */
internal fun categoryLabel(category: CategoryOut) = categoryLabel(category.toStock())
