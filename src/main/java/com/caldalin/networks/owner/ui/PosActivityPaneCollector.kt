/*
 * Reacts to boolean emissions and calls the latest load-more callback only when the value is true
 * and more remains.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class PosActivityPaneCollector(
    private val more: State<Boolean>,
    private val loadMore: State<() -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && more.value) loadMore.value.invoke()
    }
}
