/*
 * Shows the balance header, where the platform flag chooses both the label and the figure shown.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caldalin.networks.owner.OwnerUi

class BalanceHeroItem(
    private val platform: Boolean,
    private val ui: OwnerUi
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        BalanceHero(
            label = if (platform) {
                "\u0631\u0635\u064a\u062f\u0643 \u0644\u062f\u0649 \u0627\u0644\u0645\u0646\u0635\u0629"
            } else {
                "\u0627\u0644\u0645\u0633\u062a\u062d\u0642 \u0639\u0644\u0649 \u0646\u0642\u0627\u0637 \u0627\u0644\u0628\u064a\u0639"
            },
            balance = if (platform) ui.ledgerBalance else ui.ledgerTotal
        )
    }
}
