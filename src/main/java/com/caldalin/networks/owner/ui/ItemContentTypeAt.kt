/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package com.caldalin.networks.owner.ui

import com.caldalin.networks.owner.data.CardOut

private class ItemContentTypeAt(
    private val contentType: (CardOut) -> Any?,
    private val items: List<CardOut>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
