/*
 * Places the button for adding a new category in the categories header. Clicking it sets the
 * shared adding state to true, and the button is left out entirely while locked is true.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.unit.dp

internal class AddCategoryButton(
    private val locked: Boolean,
    private val adding: MutableState<Boolean>,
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
                1351580050,
                changed,
                -1,
                "com.caldalin.networks.owner.ui.OwnerStockPane.<anonymous>.<anonymous>.<anonymous>.<anonymous> (OwnerStock.kt:229)",
            )
        }

        // When locked is true, no group opens and nothing is drawn, so the header shows no actions
        // at all.
        if (!locked) {
            composer.startReplaceGroup(1944284705)

            var cached = composer.rememberedValue()

            // The handler captures only the adding state object, so it is built on the first
            // composition and reused afterwards.
            if (cached == Composer.Empty) {
                val value: () -> Unit = {
                    adding.value = true
                }
                composer.updateRememberedValue(value)
                cached = value
            }

            composer.endReplaceGroup()

            // The label text and the 40dp height are fixed here. Only the click behaviour depends
            // on the captured adding state.
            TonalButton(
              label = "فئة جديدة"
            , onClick = cached as () -> Unit
            , icon = Icons.Rounded.Add
            , height = 40.dp)
        }

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }

}
