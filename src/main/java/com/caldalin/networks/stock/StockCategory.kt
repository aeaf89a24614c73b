/*
 * Holds a stock category's id, name and price text, with an optional available-card count.
 */
package com.caldalin.networks.stock

data class StockCategory(
    val id: String,
    val name: String,
    val price: String,
    val availableCount: Int? = null,
)
