/*
 * Key function that ignores its item and always returns null.
 */
package com.caldalin.networks.owner.ui

private object PosActivityNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
