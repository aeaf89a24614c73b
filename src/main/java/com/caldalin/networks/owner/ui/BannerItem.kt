/*
 * Lazy-list item that shows a positive-toned banner with a check icon and the owner UI's stock
 * message. It reads ui.stockMessage on each composition and holds no state.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.caldalin.networks.owner.OwnerUi

internal class BannerItem(
    private val ui: OwnerUi,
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
                -823276788,
                changed,
                -1,
                "com.caldalin.networks.owner.ui.OwnerStockPane.<anonymous>.<anonymous>.<anonymous> (OwnerStock.kt:204)",
            )
        }

        // Only the message comes from ui. The tone and the icon are fixed, so this item cannot
        // display a warning or an error.
        com.caldalin.networks.owner.ui.Banner(
          message = ui.stockMessage
        , tone = Tone.Positive
        , icon = Icons.Rounded.CheckCircle)

        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }

}
