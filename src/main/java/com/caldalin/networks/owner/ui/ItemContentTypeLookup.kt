/*
 * Resolves an index to that network's content type through the captured list; a null result is
 * returned unchanged, and an index outside the list throws.
 */
package com.caldalin.networks.owner.ui

import com.caldalin.networks.owner.data.NetworkOut

/** Looks up an item's content type by index. */
class ItemContentTypeLookup(
    private val contentType: (NetworkOut) -> Any?,
    private val items: List<NetworkOut>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
