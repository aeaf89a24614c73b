/*
 * Ignores its argument and always returns null.
 */
package com.caldalin.networks.owner.ui

// Default content type for report list items: none.
fun reportsNoKey(it: Any?): Any? {
    return null
}
