/*
 * Caps a field's height and lets it scroll vertically on its own. Drag gestures reach the scroll
 * before any child sees them. The pointer handler and verticalScroll share one ScrollState. Drags
 * inside move the content, while drags pushing past an edge are left unconsumed for an outer
 * scroll.
 */
package com.caldalin.networks.stock

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
fun Modifier.cardFieldScroller(height: Dp = 200.dp): Modifier {
    val scrollState = rememberScrollState()
    return this
        .heightIn(max = height)
        .pointerInput(scrollState) {
            val touchSlop = viewConfiguration.touchSlop
            awaitEachGesture {
                // The Initial pass with requireUnconsumed false sees the touch before children,
                // even if it is already consumed.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val startY = down.position.y
                var isDragging = false
                var pointerEvent = awaitPointerEvent(PointerEventPass.Initial)
                while (true) {
                    // The loop ends when the tracked pointer lifts or vanishes from the event.
                    val change = pointerEvent.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    val dragAmount = change.position.y - change.previousPosition.y
                    // Scrolling starts only after the pointer moves farther than touch slop from
                    // where it went down, so taps still reach children.
                    if (!isDragging && abs(change.position.y - startY) > touchSlop) isDragging = true
                    // A maxValue of 0 means the content fits, so every drag passes through.
                    if (isDragging && scrollState.maxValue != 0) {
                        val atTop = scrollState.value == 0 && dragAmount > 0
                        val atBottom = scrollState.value >= scrollState.maxValue && dragAmount < 0
                        // Pulling down at the top or pushing up at the bottom stays unconsumed, so
                        // the parent can scroll instead.
                        if (!atTop && !atBottom) {
                            change.consume()
                            // The delta is negated: a finger moving down by 10 px scrolls the
                            // content 10 px back toward the top.
                            scrollState.dispatchRawDelta(-dragAmount)
                        }
                    }
                    pointerEvent = awaitPointerEvent(PointerEventPass.Initial)
                }
            }
        }
        .verticalScroll(scrollState)
}
