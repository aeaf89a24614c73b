/*
 * Extension functions that turn transport records into stock models by passing fields
 * positionally, so their order must match the stock constructors.
 */
package com.caldalin.networks.owner.data

import com.caldalin.networks.stock.StockCard
import com.caldalin.networks.stock.StockCategory

/** Maps transport models to the stock models. */
fun CategoryOut.toStock() = StockCategory(id, name, sale_price, available_count)

/**
 * The sold flag becomes the status "sold" or "available", and a null from
 * OwnerTime.parseMillis(created_at) falls back to 0L.
 */
fun CardOut.toStock() = StockCard(
    id, category_id, username, password,
    if (sold) "sold" else "available", OwnerTime.parseMillis(created_at) ?: 0L,
)
