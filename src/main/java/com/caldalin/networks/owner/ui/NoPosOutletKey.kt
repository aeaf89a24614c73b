/*
 * Item function that always returns null, for use where no key is wanted.
 */
package com.caldalin.networks.owner.ui

object NoPosOutletKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Nothing? = null
}
