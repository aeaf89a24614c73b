/*
 * Turns a deadline in epoch milliseconds into a countdown label, or null when no limit is active.
 * A LaunchedEffect keyed on the deadline updates a remembered clock each second, which recomposes
 * the caller until the deadline passes.
 */
package com.caldalin.networks.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

@Composable
fun rateLimitText(untilMillis: Long, message: String = "محاولات كثيرة. حاول بعد"): String? {
    var now by remember(untilMillis) { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(untilMillis) {
        if (untilMillis <= 0L) return@LaunchedEffect
        // Tick once per second until the limit has passed.
        while (true) {
            val current = System.currentTimeMillis()
            now = current
            if (current >= untilMillis) break
            delay(1_000L)
        }
    }
    if (untilMillis <= 0L) return null
    // Integer division truncates, so with 65,900 ms left this gives 65, shown as 1:05. Under a
    // second gives 0, which returns null.
    val remaining = ((untilMillis - now) / 1_000L).toInt()
    if (remaining <= 0) return null
    val m = remaining / 60
    val s = remaining % 60
    return "$message $m:${s.toString().padStart(2, '0')}"
}
