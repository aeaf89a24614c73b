/*
 * Builds one PDF per stock-taken category that has cards, labels it by price or name, and then
 * hands all resulting URIs to openExports together.
 */
package com.caldalin.networks.owner.ui

import android.content.Context
import android.widget.Toast
import com.caldalin.networks.stock.CategoryStockTake
import com.caldalin.networks.stock.exportCategoryPdf
import com.caldalin.networks.stock.formatAmount
import com.caldalin.networks.stock.openExports
import com.caldalin.networks.stock.parseAmount
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports a PDF for each counted category that has cards (on the IO dispatcher) and opens the
 * results. Shows a toast with the error message if anything fails.
 */
internal suspend fun exportOwnerStockPdfs(context: Context, taken: List<CategoryStockTake>, networkName: String) {
    try {
        // File generation runs off the main thread, and control returns to the caller's context
        // before the toast or openExports is reached.
        val uris = withContext(Dispatchers.IO) {
            // Categories with no cards produce no PDF, and the input order is kept in the URI
            // list.
            taken.filter { it.cards.isNotEmpty() }.map { t ->
                // Face label is the formatted price, else the category name.
                val faceLabel = parseAmount(t.category.price)?.let(::formatAmount) ?: t.category.name
                exportCategoryPdf(context, networkName, faceLabel, t.cards)
            }
        }
        // Any exception from an export leaves this line unreached, so no PDF is opened.
        openExports(context, uris)
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries none.
        Toast.makeText(context, e.message ?: "تعذر استخراج PDF", Toast.LENGTH_LONG).show()
    }
}
