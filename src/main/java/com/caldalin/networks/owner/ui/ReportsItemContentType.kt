/*
 * Applies contentType to items[index] on each call, so items must hold every index that is
 * requested.
 */
package com.caldalin.networks.owner.ui

// Maps a list index to the content type of the item at that index.
class ReportsItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
