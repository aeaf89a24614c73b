/*
 * Content-type function that returns null for any item it is given.
 */
package com.caldalin.networks.owner.ui

private class NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
