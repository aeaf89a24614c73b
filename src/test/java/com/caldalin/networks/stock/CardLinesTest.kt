/*
 * Checks how pasted card text becomes a CardImport, meaning its accepted username and password
 * pairs, a duplicate count and a malformed count, plus the SMS text built for one card.
 */
package com.caldalin.networks.stock

import org.junit.Assert.assertEquals
import org.junit.Test

class CardLinesTest {

    @Test
    fun duplicatesAgainstExistingAndWithinTheTextAreSkipped() {
        // Names are trimmed and compared case-sensitively: A1 stays, while the second a1 and the
        // stored " b2 " both count, giving 2 duplicates.
        val result = parseCardLines("a1 p1\r\nb2 x\nA1 p2\na1 p3\n  c3 p 3  \n", setOf(" b2 "))
        assertEquals(
            listOf(CardLine("a1", "p1"), CardLine("A1", "p2"), CardLine("c3", "p 3")),
            result.accepted,
        )
        assertEquals(2, result.duplicates)
        assertEquals(0, result.malformed)
    }

    @Test
    fun blankAndWhitespaceOnlyLinesAreNeitherCardsNorMalformed() {
        val result = parseCardLines("\n   \n\t\r\n\u00A0\n", emptySet())
        assertEquals(CardImport(emptyList(), 0, 0), result)
    }

    @Test
    fun oneTokenLineUsesTheUsernameAsPasswordAndTheSmsLeavesItOut() {
        val card = parseCardLines("u7\n", emptySet()).accepted.single()
        assertEquals(CardLine("u7", "u7"), card)
        val sms = cardSmsBody("Net", "500", card.username, card.password)
        assertEquals("كرت شبكة Net، فئة 500 رقم الكرت: u7", sms)
        assertEquals(
            "كرت شبكة الشبكة، فئة الفئة رقم الكرت: u8 الرمز: p8",
            cardSmsBody(" ", "", "u8", "p8"),
        )
    }
}
