/*
 * Builds per-category stock PDFs; the suspending entry point generates them off the main thread,
 * then opens them and reports any failure in a toast.
 */
package com.caldalin.networks.stock

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun exportCategoryCards(
    cat: StockCategory,
    context: Context,
    networkName: String,
    cards: List<StockCard>,
): List<StockPdfExport> = exportPdfs(context, networkName, cards, listOf(cat))

internal fun exportTakenPdfs(
    taken: List<CategoryStockTake>,
    context: Context,
    networkName: String,
): List<StockPdfExport> = taken.mapNotNull { take ->
    if (take.cards.isEmpty()) return@mapNotNull null
    // Takes with no cards returned null above, so they yield no PDF.
    exportCategoryPdf(context, networkName, categoryLabel(take.category), take.cards)
}

internal suspend fun exportAndOpenPdfs(
    context: Context,
    taken: List<CategoryStockTake>,
    networkName: String,
) {
    try {
        // Builds the PDFs on the IO dispatcher; opening them happens back on the caller's context.
        val exports = withContext(Dispatchers.IO) { exportTakenPdfs(taken, context, networkName) }
        openExports(context, exports)
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        Toast.makeText(
            context,
            e.message ?: "تعذر استخراج PDF",
            Toast.LENGTH_LONG,
        ).show()
    }
}
