/*
 * Renders the action button of the stock pane's delete flow, picking one of two click paths from
 * leftover. When leftover is positive, the click passes ids to onExtractThenDelete. Its callback
 * then clears selected, closes confirmDelete and launches exportOwnerStockPdfs on scope with
 * the returned stock takes. Otherwise the click calls onDeleteMany with ids and clears the same
 * two states. Each click handler is stored in the composer's remembered slot, so recomposition
 * reuses the same lambda until a compared input changes.
 */
package com.caldalin.networks.owner.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.caldalin.networks.stock.CategoryStockTake
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OwnerStockPaneDeleteButtons(
    private val leftover: Int,
    private val onExtractThenDelete: (List<String>, (List<CategoryStockTake>) -> Unit) -> Unit,
    private val ids: List<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val networkName: String,
    private val onDeleteMany: (List<String>) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val confirmDelete: MutableState<Boolean>,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // When the changed flags match this pattern and the composer is skipping, the whole body
        // is left out and the previous output stays in place.
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -858218190,
                changed,
                -1,
                "com.caldalin.networks.owner.ui.OwnerStockPane.<anonymous> (OwnerStock.kt:308)",
            )
        }

        // Each branch opens its own replace group. Switching between the branches therefore
        // replaces the button instead of reusing the other branch's remembered handler.
        if (leftover > 0) {
            composer.startReplaceGroup(1796768929)

            // Extract first, then delete.
            composer.startReplaceGroup(1166340923)
            // The stored handler is rebuilt if any of these five inputs differs from the previous
            // composition. An empty slot on the first pass also forces a build.
            val invalid = composer.changed(onExtractThenDelete) or composer.changedInstance(ids) or
                composer.changedInstance(scope) or composer.changedInstance(context) or
                composer.changed(networkName)
            var cached = composer.rememberedValue()

            if (invalid || cached == Composer.Empty) {
                val value: () -> Unit = {
                    onExtractThenDelete(ids) { taken ->
                        selected.value = emptySet()
                        confirmDelete.value = false
                        // The deletion runs as a coroutine on scope and starts only after
                        // onExtractThenDelete delivers taken, so the callback itself returns
                        // without waiting for it.
                        scope.launch {
                            exportOwnerStockPdfs(context, taken, networkName)
                        }
                    }
                }
                composer.updateRememberedValue(value)
                cached = value
            }

            composer.endReplaceGroup()

            // The cast holds because the slot contains either the lambda stored just above or the
            // one stored by an earlier pass through this group.
            TextButton(
                onClick = cached as () -> Unit
            , content = { Text("استخراج ثم حذف") })

            composer.endReplaceGroup()
        }
 else {
            composer.startReplaceGroup(1798091048)

            composer.startReplaceGroup(1166383584)
            // This path captures fewer inputs, so only onDeleteMany and ids decide whether the
            // handler is rebuilt.
            val
                invalid = composer.changed(onDeleteMany) or composer.changedInstance(ids)

            var cached = composer.rememberedValue()

            if (invalid || cached == Composer.Empty) {
                val value: () -> Unit = {
                    onDeleteMany(ids)
                    selected.value = emptySet()
                    confirmDelete.value = false
                }
                composer.updateRememberedValue(value)
                cached = value
            }

            composer.endReplaceGroup()

            TextButton(
                onClick = cached as () -> Unit
            , content = { Text("حذف بدون استخراج", color = Owner.colors.negative) })

            composer.endReplaceGroup()
        }

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }

}
