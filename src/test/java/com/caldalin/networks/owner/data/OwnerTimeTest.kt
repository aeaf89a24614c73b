/*
 * Moves the default zone to Los Angeles around each test, so any result that used the JVM's zone
 * instead of OwnerTime.zone would come out wrong; @After puts the saved zone back for later tests.
 */
package com.caldalin.networks.owner.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Formatting and day buckets follow Aden time (UTC+3) whatever the phone's zone is. */
class OwnerTimeTest {
    /**
     * Saved when the test instance is built, before farZone changes the default.
     */
    private val phoneZone = TimeZone.getDefault()

    @Before fun farZone() = TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))

    @After fun restore() = TimeZone.setDefault(phoneZone)

    @Test fun formatsInAdenTime() {
        // 21:15 UTC plus three hours is 00:15 on 1 February, shown as 12:15 ص.
        assertEquals("1 فبراير 2025، 12:15 ص", OwnerTime.formatIso("2025-01-31T21:15:00Z"))
        assertEquals("31 يناير 2025، 9:05 ص", OwnerTime.formatIso("2025-01-31T09:05:00+03:00"))
        // No zone means UTC.
        assertEquals("2:30 م", OwnerTime.clock("2025-06-01T11:30:00"))
        assertEquals("not a date", OwnerTime.formatIso("not a date"))
        assertEquals("", OwnerTime.clock("not a date"))
    }

    @Test fun dayBucketsTurnAtAdenMidnight() {
        // 21:00Z is exactly Aden midnight, so it already falls on 1 February; one second earlier
        // is still 31 January.
        assertEquals(LocalDate.of(2025, 2, 1), OwnerTime.adenDate("2025-01-31T21:00:00Z"))
        assertEquals(LocalDate.of(2025, 1, 31), OwnerTime.adenDate("2025-01-31T20:59:59Z"))

        val today = ZonedDateTime.now(OwnerTime.zone).toLocalDate()
        fun noon(d: LocalDate) = d.atTime(12, 0).atZone(OwnerTime.zone).toInstant().toString()
        assertEquals("اليوم", OwnerTime.dayLabel(noon(today)))
        assertEquals("أمس", OwnerTime.dayLabel(noon(today.minusDays(1))))
        assertEquals("3 مارس 2020", OwnerTime.dayLabel("2020-03-03T09:00:00Z"))
        assertEquals("", OwnerTime.dayLabel(""))

        // A week starts at Aden midnight six days before today, which is seven calendar days
        // counting today.
        val (start, _) = OwnerTime.salesRange(SalesPeriod.Week)
        val from = Instant.parse(start).atZone(OwnerTime.zone)
        assertEquals(LocalTime.MIDNIGHT, from.toLocalTime())
        assertEquals(today.minusDays(6), from.toLocalDate())
    }
}
