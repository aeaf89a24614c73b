/*
 * Supplies a content-type function that returns null for every item, shared through one instance.
 */
package com.caldalin.networks.owner.ui

/* Default content type of the items in LinkedPane: none. */
class LinkedPaneNullContentType : (Any?) -> Nothing? {

    /**
     * The item is ignored, so every row gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = LinkedPaneNullContentType()
    }
}
