/*
 * Maps a list index to its item's content type using the given function.
 */
package com.caldalin.networks.owner.ui

private class PosActivityContentTypeFn<T, K>(
    private val contentType: (T) -> K,
    private val items: List<T>,
) : (Int) -> K {
    override fun invoke(index: Int): K = contentType(items[index])
}
