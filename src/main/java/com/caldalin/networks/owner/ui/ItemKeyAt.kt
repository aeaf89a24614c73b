/*
 * Maps a list index to a key by applying key to items at that index.
 */
package com.caldalin.networks.owner.ui

import com.caldalin.networks.owner.data.CardOut

private class ItemKeyAt(
    private val key: (CardOut) -> Any,
    private val items: List<CardOut>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
