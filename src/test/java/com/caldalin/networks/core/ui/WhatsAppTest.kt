/*
 * Tests that whatsappUri keeps only the digits and adds 967 when the number lacks it.
 */
package com.caldalin.networks.core.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WhatsAppTest {

    @Test
    fun linkKeepsDigitsAndAddsTheCountryCodeOnce() {
        assertEquals("https://wa.me/967771234567", whatsappUri("77 123-4567"))
        assertEquals("https://wa.me/967771234567", whatsappUri("+967 77 123 4567"))
    }

    @Test
    fun tooShortOrMissingNumbersGiveNoLink() {
        assertNull(whatsappUri(null))
        // These are only eight digits, too few for a link.
        assertNull(whatsappUri("77-123-456"))
    }
}
