/*
 * Parses server ISO timestamps into instants and renders them as Arabic-month dates, clock times
 * and day-bucket labels in one fixed zone. Every formatter calls parseInstant and then converts
 * the result to zone, so the output never depends on the phone's own timezone. salesRange computes
 * both ends of its range from the same zone's current time.
 */
package com.caldalin.networks.owner.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

/** Timekeeper for the owner app. */
object OwnerTime {
    /** Server timestamps are rendered in this zone. */
    val zone: ZoneId = ZoneId.of("Asia/Aden")

    /**
     * Indexed by monthValue - 1, so January maps to slot 0 and December to slot 11.
     */
    private val months = arrayOf(
        "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر",
    )

    /** Parse the server's ISO timestamp to an instant (tolerant of missing zone). */
    fun parseInstant(raw: String): Instant? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // Tries strict UTC instants first, then strings with an offset, then plain local
        // date-times. Any parse failure gives null instead of throwing.
        return runCatching { Instant.parse(s) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
            ?: runCatching {
                // A timestamp with no zone or offset is taken as UTC before it is converted to
                // zone.
                LocalDateTime.parse(s).atZone(ZoneOffset.UTC).toInstant()
            }.getOrNull()
    }

    fun parseMillis(iso: String): Long? = parseInstant(iso)?.toEpochMilli()

    fun formatIso(iso: String): String {
        // Unparseable input is returned unchanged rather than blanked.
        val inst = parseInstant(iso) ?: return iso
        val z = inst.atZone(zone)
        // Converts to a 12-hour clock: hour 0 gives 0, which is shown as 12, and hour 14 gives 2.
        // Minutes are zero-padded, so 14:05 renders as 2:05 followed by the suffix for hour >= 12.
        val h = z.hour % 12
        val ampm = if (z.hour < 12) "ص" else "م"
        val time = "${if (h == 0) 12 else h}:${z.minute.toString().padStart(2, '0')} $ampm"
        return "${z.dayOfMonth} ${months[z.monthValue - 1]} ${z.year}، $time"
    }

    /** Short clock time, e.g. "2:15 م". */
    fun clock(iso: String): String {
        val z = parseInstant(iso)?.atZone(zone) ?: return ""
        val h = z.hour % 12
        val ampm = if (z.hour < 12) "ص" else "م"
        return "${if (h == 0) 12 else h}:${z.minute.toString().padStart(2, '0')} $ampm"
    }

    fun shortDate(d: LocalDate): String = "${d.dayOfMonth} ${months[d.monthValue - 1]}"

    /** The calendar date of an ISO timestamp in Aden (for day buckets). */
    fun adenDate(iso: String): LocalDate? = parseInstant(iso)?.atZone(zone)?.toLocalDate()

    /** Human label for a day bucket relative to now. Missing/undated → "". */
    fun dayLabel(iso: String): String {
        // Today and yesterday are also taken in zone, so the label changes at that zone's
        // midnight.
        val d = parseInstant(iso)?.atZone(zone)?.toLocalDate() ?: return ""
        val today = ZonedDateTime.now(zone).toLocalDate()
        return when {
            d == today -> "اليوم"
            d == today.minusDays(1) -> "أمس"
            // Dates in the current year leave out the year.
            d.year == today.year -> "${d.dayOfMonth} ${months[d.monthValue - 1]}"
            else -> "${d.dayOfMonth} ${months[d.monthValue - 1]} ${d.year}"
        }
    }

    /**
     * Aden-midnight-to-now ISO range for a sales period. The day always
     * starts at Aden midnight, independent of the phone's own timezone.
     */
    fun salesRange(period: SalesPeriod): Pair<String, String> {
        val now = ZonedDateTime.now(zone)
        val start = when (period) {
            SalesPeriod.Today -> now.toLocalDate()
            // The count includes today, so Week spans seven calendar days and Month spans thirty.
            SalesPeriod.Week -> now.toLocalDate().minusDays(6)
            SalesPeriod.Month -> now.toLocalDate().minusDays(29)
        }
        // The end is the current instant, not the end of the day. Both ends are written by
        // Instant.toString as UTC ISO-8601 strings.
        return start.atStartOfDay(zone).toInstant().toString() to now.toInstant().toString()
    }
}
