/*
 * Flow collector for paging: each true emission calls the latest loadMore lambda, but only while
 * hasMore is true.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class LoadMoreCollector(
    private val hasMore: State<Boolean>,
    private val loadMore: State<() -> Unit>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && hasMore.value) {
            loadMore.value()
        }
    }
}
