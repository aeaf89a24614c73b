/*
 * Content-type function that returns null for any item it is given.
 * Being an object, one shared instance serves every list without allocating a new lambda.
 */
package com.caldalin.networks.owner.ui

/** Default contentType: every item gets null. */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
