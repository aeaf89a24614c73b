/*
 * Scrolls a lazy list to its end with one suspending call that returns when the scroll completes.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyListState

// Scrolling by the largest possible amount stops at the end of the list.
internal suspend fun scrollListToEnd(listState: LazyListState) {
    listState.scroll { scrollBy(Float.MAX_VALUE) }
}
