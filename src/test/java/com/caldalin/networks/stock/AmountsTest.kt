/*
 * Checks the amount helpers along the path typed text takes: cleaned to ASCII digits and one dot,
 * parsed to a positive BigDecimal or null, compared by value rather than scale, and shown without
 * trailing zeros.
 */
package com.caldalin.networks.stock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.time.ZoneId
import java.time.ZonedDateTime

class AmountsTest {

    @Test
    fun sanitizingKeepsAsciiDigitsAndTheFirstDot() {
        // Arabic-Indic and Persian digits become ASCII, and the Arabic decimal separator becomes
        // the dot.
        assertEquals("1500.5", sanitizeAmountInput("١٥۰۰٫5"))
        // Here the comma is dropped rather than read as a decimal point, unlike parseAmount below.
        assertEquals("1.234", sanitizeAmountInput("a1,2.3-4 ر"))
        assertEquals("", sanitizeAmountInput("-abc"))
    }

    @Test
    fun parsingAcceptsOnlyPositiveNumbers() {
        assertEquals(BigDecimal("2.5"), parseAmount(" 2,5 "))
        assertNull(parseAmount("0"))
        assertNull(parseAmount("-3"))
        assertNull(parseAmount(""))
        // More than one comma is rejected, while a single comma counts as the decimal point above.
        assertNull(parseAmount("1,2,3"))
        assertNull(parseAmount("abc"))
    }

    @Test
    fun comparingAndFormattingIgnoreScale() {
        assertTrue(amountsEqual("3.00", "3"))
        assertFalse(amountsEqual("2.00", "3"))
        assertFalse(amountsEqual(null, "3"))
        assertFalse(amountsEqual("x", "x"))
        assertTrue(amountsEqual(BigDecimal("5.0"), "5"))
        assertFalse(amountsEqual(BigDecimal("5"), "five"))
        assertEquals("2", formatAmount(BigDecimal("2.00")))
        assertEquals("3.5", formatAmount(BigDecimal("3.50")))
        assertEquals("100", formatAmount(BigDecimal("100.0")))
    }

    @Test
    fun pdfFileNameIsSafeAndStamped() {
        val at = ZonedDateTime.of(2026, 7, 1, 5, 4, 3, 0, ZoneId.of("Asia/Aden"))
        assertEquals("Net a-b 500 2026-07-01 05-04-03.pdf", stockPdfFileName(" Net  a/b ", "500", at))
        assertEquals("كروت 2026-07-01 05-04-03.pdf", stockPdfFileName(" ", "", at))
    }
}
