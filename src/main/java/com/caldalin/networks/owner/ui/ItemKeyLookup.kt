/*
 * Maps an index to the key of the network at that position in the captured list; an index outside
 * the list throws.
 */
package com.caldalin.networks.owner.ui

import com.caldalin.networks.owner.data.NetworkOut

/** Looks up an item's key by index. */
class ItemKeyLookup(
    private val key: (NetworkOut) -> Any,
    private val items: List<NetworkOut>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
