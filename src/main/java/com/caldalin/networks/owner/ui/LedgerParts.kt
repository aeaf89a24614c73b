/*
 * The pieces OwnerLedgerPane calls by names of its own. The "all points" chip, the loading and
 * empty rows and the day header are the existing ledger parts (AllPointsChipItem, LoadingBox,
 * EmptyHistoryItem, the Day branch of LedgerItemContent); TapCard is the pressable card of the POS
 * strip, shrinking to pressedScale while held.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.LedgerEntryOut

@Composable
internal fun LazyItemScope.PosChannelHeader(ui: OwnerUi, onChannel: (String) -> Unit) =
    AllPointsChipItem(ui, onChannel).invoke(this)

@Composable
internal fun LedgerLoadingRow() = LoadingBox(Modifier.fillMaxWidth().padding(vertical = 48.dp))

@Composable
internal fun LazyItemScope.EmptyLedgerRow(isPlatform: Boolean) = EmptyHistoryItem(isPlatform).invoke(this)

/** A day's header: LedgerItemContent draws a Day row without touching the open entry. */
@Composable
internal fun LazyItemScope.DayHeader(label: String) =
    LedgerItemContent(listOf(LedgerRow.Day(label)), 0, remember { mutableStateOf<LedgerEntryOut?>(null) })

/** The tint of a card that is not chosen. */
internal val OwnerColors.cardTint: Color get() = surface

/** Tags a node for lookups (tests, inspection). */
internal fun Modifier.debugTag(tag: String): Modifier = testTag(tag)

@Composable
internal fun TapCard(
    onClick: () -> Unit,
    pressedScale: Float,
    shape: Shape,
    containerColor: Color,
    elevation: Dp,
    border: BorderStroke,
    content: @Composable () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) pressedScale else 1f, label = "tapScale")
    Surface(
        onClick = onClick,
        modifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale },
        shape = shape,
        color = containerColor,
        shadowElevation = elevation,
        border = border,
        interactionSource = interaction,
        content = content,
    )
}
