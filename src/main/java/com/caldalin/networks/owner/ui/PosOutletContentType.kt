/*
 * Maps a list index to its item's content type, so lazy lists can reuse matching items.
 */
package com.caldalin.networks.owner.ui

class PosOutletContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
