/*
 * Lazy-list item that draws the categories section header in one of two modes. While selecting,
 * the title shows how many ids are selected, and the actions come from CategoriesHeaderActions.
 * Otherwise the title is a fixed text, and the actions come from AddCategoryButton, which honours
 * locked. Both modes pass the shared MutableStates through, so their actions change state the
 * caller also reads.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import com.caldalin.networks.owner.data.CategoryOut

internal class CategoriesSection(
    private val selecting: Boolean,
    private val selected: MutableState<Set<String>>,
    private val categories: List<CategoryOut>,
    private val confirmDelete: MutableState<Boolean>,
    private val locked: Boolean,
    private val adding: MutableState<Boolean>,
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
                237058481,
                changed,
                -1,
                "com.caldalin.networks.owner.ui.OwnerStockPane.<anonymous>.<anonymous>.<anonymous> (OwnerStock.kt:207)",
            )
        }

        // The two header variants sit in separate replace groups, so switching selecting swaps the
        // whole header and its remembered actions.
        if (selecting) {
            composer.startReplaceGroup(1800748971)

            // Reading selected.value here ties the title to the selection state, so each change to
            // the set recomposes this header with the new count.
            com.caldalin.networks.owner.ui.SectionHeader(
              title = "${
                selected.value.size
                }\u0020محددة"
            , actions = { rememberComposableLambda(
                key = -1237057591
              , tracked = true
              , block = com.caldalin.networks.owner.ui.CategoriesHeaderActions(categories, selected, confirmDelete)
            )(this, currentComposer, 0) })

            composer.endReplaceGroup()
        }
 else {
            composer.startReplaceGroup(1801720015)

            // In this mode selected and confirmDelete are not passed on, so the header can only
            // start adding a category.
            com.caldalin.networks.owner.ui.SectionHeader(
              title = "الفئات"
            , actions = { rememberComposableLambda(
                key = 1351580050
              , tracked = true
              , block = com.caldalin.networks.owner.ui.AddCategoryButton(locked, adding)
            )(this, currentComposer, 0) })

            composer.endReplaceGroup()
        }

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }

}
