/*
 * Wraps GenerateCard as a lazy list item, passing through the page, the ui's generatingReport flag
 * and the onGenerate callback unchanged.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.LinesPageOut

internal class GenerateCardItem(
    private val page: LinesPageOut,
    private val ui: OwnerUi,
    private val onGenerate: () -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GenerateCard(page, ui.generatingReport, onGenerate)
    }

}
