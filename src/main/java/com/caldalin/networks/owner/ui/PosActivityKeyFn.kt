/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.caldalin.networks.owner.ui

private class PosActivityKeyFn<T, K>(
    private val key: (T) -> K,
    private val items: List<T>,
) : (Int) -> K {
    override fun invoke(index: Int): K = key(items[index])
}
