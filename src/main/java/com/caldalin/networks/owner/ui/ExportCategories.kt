/*
 * Builds one PDF export for each category that has cards, skipping empty ones, so the result may
 * be shorter than takes but keeps its order.
 */
package com.caldalin.networks.owner.ui

import com.caldalin.networks.owner.data.CardOut
import com.caldalin.networks.owner.data.toStock
import com.caldalin.networks.stock.StockPdfExport
import com.caldalin.networks.stock.exportCategoryPdf

internal suspend fun exportCategories(
    takes: List<Pair<String, List<CardOut>>>,
    context: android.content.Context,
    networkName: String
): List<StockPdfExport> = takes.filter { it.second.isNotEmpty() }.map { (cat, cards) ->
    exportCategoryPdf(context, networkName, cat, cards.map { it.toStock() })
}
