/*
 * Wraps CategoryPosPanel as a lazy-list item. It passes the stored category, network percent and
 * onCategoryPos callback through unchanged inside the item scope, and adds no state or logic of
 * its own.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caldalin.networks.owner.data.CategoryOut

/**
 * Per-category POS config panel: percentage or fixed price.
 */
private class CategoryPosPanelItem(
    private val category: CategoryOut,
    private val networkPercent: String,
    private val onCategoryPos: (picked: String, price: String?, mode: String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            CategoryPosPanel(category, networkPercent, onCategoryPos)
        }
    }
}
