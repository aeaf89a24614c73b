/*
 * Renders one lazy-list row as a network card, chosen by its index.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caldalin.networks.owner.data.NetworkOut

class NetworkItemContent(
    private val items: List<NetworkOut>,
    private val onOpen: (NetworkOut) -> Unit,
) : LazyIndexedItemContent {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val n = items[index]
        // The network is captured in the lambda, so onOpen receives the network itself rather than
        // its index.
        NetworkCard(n, onOpen = { onOpen(n) })
    }
}
