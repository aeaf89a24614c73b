/*
 * Turns a per-item key function into an index lookup over items; an index outside items throws.
 */
package com.caldalin.networks.owner.ui

// Maps a list index to the key of the item at that index.
class ReportsItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])

}
