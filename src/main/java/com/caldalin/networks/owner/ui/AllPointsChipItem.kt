/*
 * Renders a lazy-list chip that counts as selected when ui.ledgerPos is empty.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caldalin.networks.owner.OwnerUi

class AllPointsChipItem(
    private val ui: OwnerUi,
    private val onChannel: (String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Chip(
            text = "\u0643\u0644 \u0627\u0644\u0646\u0642\u0627\u0637",
            selected = ui.ledgerPos.isEmpty(),
            onClick = {
                if (ui.ledgerPos.isNotEmpty()) {
                    onChannel("pos")
                }
            }
        )
    }
}
