/*
 * Builds PDF exports of stock cards grouped by category and opens them. Each category's cards that
 * are not sold become one PDF, labelled by its parsed price or by its name. Categories with no
 * such cards are skipped. A toast confirms the save, then each file is opened.
 */
package com.caldalin.networks.stock

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Any status other than "sold" counts, so this is looser than the "available" check below.
 */
private fun unsoldCards(cards: List<StockCard>, categoryId: String) = cards.filter { it.categoryId == categoryId && it.status != "sold" }

/**
 * A non-null availableCount wins; only without it are matching cards counted.
 */
private fun listedCount(cards: List<StockCard>, category: StockCategory) = category.availableCount ?: cards.count { it.categoryId == category.id && it.status == "available" }

fun categoryLabel(category: StockCategory) = category.price.parseAmount()?.let(::formatAmount) ?: category.name

/**
 * With an empty category, the result can be shorter than categories.
 */
fun exportPdfs(context: Context, networkName: String, cards: List<StockCard>, categories: List<StockCategory>) = categories.mapNotNull { category -> unsoldCards(cards, category.id).takeIf(List<StockCard>::isNotEmpty)?.let { exportCategoryPdf(context, networkName, categoryLabel(category), it) } }

fun openExports(context: Context, exports: List<StockPdfExport>) {
    // An empty list shows no toast.
    if (exports.isEmpty()) return
    Toast.makeText(context, "تم الحفظ في التنزيلات", Toast.LENGTH_LONG).show()
    exports.forEach { openExportedPdf(context, it.uri) }
}

// Exports the category's unsold cards off the main thread, then opens the resulting PDFs.
private fun exportCategoryAndOpen(
    scope: CoroutineScope,
    context: Context,
    networkName: String,
    cards: List<StockCard>,
    category: StockCategory,
) {
    scope.launch {
        try {
            // Only the export runs on IO; opening resumes in the scope's own context.
            val exports = withContext(Dispatchers.IO) { exportPdfs(context, networkName, cards, listOf(category)) }
            openExports(context, exports)
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception has no message.
            Toast.makeText(context, e.message ?: "تعذر استخراج PDF", Toast.LENGTH_LONG).show()
        }
    }
}
