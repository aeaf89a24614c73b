/*
 * Pairs a stock category with the list of cards taken from it.
 */
package com.caldalin.networks.stock

data class CategoryStockTake(
    val category: StockCategory,
    val cards: List<StockCard>,
)
