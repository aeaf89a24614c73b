/*
 * Turns an item-based key function into an index-based one for lazy lists.
 */
package com.caldalin.networks.owner.ui

class PosOutletKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
