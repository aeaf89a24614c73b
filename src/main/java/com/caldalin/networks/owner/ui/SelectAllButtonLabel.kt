/*
 * Supplies the label of the select-all button in the category header. It picks one of two fixed
 * texts by comparing how many ids are selected with how many categories exist.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.text.font.FontWeight
import com.caldalin.networks.owner.data.CategoryOut

internal class SelectAllButtonLabel(
    private val categories: List<CategoryOut>,
    private val selected: MutableState<Set<String>>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        val composer = currentComposer
        val changed = 0
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -962450170,
                changed,
                -1,
                "com.caldalin.networks.owner.ui.OwnerStockPane.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (OwnerStock.kt:214)",
            )
        }

        // Only sizes are compared. With 3 categories, 3 selected ids pick the first text and 2
        // pick the second. Selected ids that match no category still count, and an empty list with
        // an empty selection also picks the first text.
        val label =
          if (selected.value.size == categories.size) "إلغاء الكل" else "تحديد الكل"

        Text(
            text = label
        , color = Owner.colors.brandText
        , fontWeight = FontWeight.SemiBold)

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }

}
