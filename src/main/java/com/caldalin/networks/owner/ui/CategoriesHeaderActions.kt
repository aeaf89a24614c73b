/*
 * Draws the header actions shown while categories are being selected: a select-all toggle, a
 * delete button and a clear button. All three write into the shared selected and confirmDelete
 * states, which the caller owns. Each click handler is kept in a remembered slot inside its own
 * replace group, so the handlers survive recomposition.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import com.caldalin.networks.owner.data.CategoryOut

internal class CategoriesHeaderActions(
    private val categories: List<CategoryOut>,
    private val selected: MutableState<Set<String>>,
    private val confirmDelete: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(headerScope: RowScope) {
        val composer = currentComposer
        val changed = 0
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -1237057591,
                changed,
                -1,
                "com.caldalin.networks.owner.ui.OwnerStockPane.<anonymous>.<anonymous>.<anonymous>.<anonymous> (OwnerStock.kt:209)",
            )
        }

        // The toggle handler captures categories, so it is rebuilt whenever a different list
        // instance arrives.
        composer.startReplaceGroup(1944253481)
        val
            invalid = composer.changedInstance(categories)

        var cached = composer.rememberedValue()

        if (invalid || cached == Composer.Empty) {
            // Toggles between selecting every category and clearing the selection.
            val value: () -> Unit = {
                selected.value = if (selected.value.size == categories.size) {
                    emptySet()
                }
 else {
                    categories.map { it.id }.toSet()
                }
            }
            composer.updateRememberedValue(value)
            cached = value
        }

        composer.endReplaceGroup()

        // The label is remembered under a key that matches its own trace key and receives the same
        // categories and selected that the toggle reads.
        TextButton(
            onClick = cached as () -> Unit
        , content = { rememberComposableLambda(
            key = -962450170
          , tracked = true
          , block = com.caldalin.networks.owner.ui.SelectAllButtonLabel(categories, selected)
        )(this, currentComposer, 0) })

        composer.startReplaceGroup(1944269928)

        var cached2 = composer.rememberedValue()

        // This handler is stored once and never rebuilt, because it depends only on the
        // confirmDelete state object captured when it is first created.
        if (cached2 == Composer.Empty) {
            val value2: () -> Unit = {
                confirmDelete.value = true
            }
            composer.updateRememberedValue(value2)
            cached2 = value2
        }

        composer.endReplaceGroup()

        // The delete button only raises confirmDelete. The actual removal happens elsewhere once
        // that flag is acted on.
        IconButton(
            onClick = cached2 as () -> Unit
        , content = { Icon(Icons.Rounded.Delete, "حذف", tint = Owner.colors.negative) })

        composer.startReplaceGroup(1944275881)

        var cached3 = composer.rememberedValue()

        // This slot is also stored once. Clearing selected is enough to empty the count shown in
        // the section title.
        if (cached3 == Composer.Empty) {
            val value3: () -> Unit = {
                selected.value = emptySet()
            }
            composer.updateRememberedValue(value3)
            cached3 = value3
        }

        composer.endReplaceGroup()

        IconButton(
            onClick = cached3 as () -> Unit
        , content = { Icon(Icons.Rounded.Close, "إلغاء التحديد", tint = Owner.colors.muted) })

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }

}
