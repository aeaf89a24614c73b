/*
 * Caches up to twenty line reports by id, evicting the one least recently read or written.
 */
package com.caldalin.networks.owner

import com.caldalin.networks.owner.data.LineReportOut

/**
 * Keeps only the most recently viewed details reports, discarding older ones.
 *
 * Access-order iteration makes inserting/hitting an entry move it to the most-recent
 * position; anything past [LIMIT] is evicted from the eldest end.
 */
internal class RecentReports {
    private val reports = object : LinkedHashMap<String, LineReportOut>(16, 0.75f, true) { // access-order
        // Checked after each insert, so adding a twenty-first entry drops exactly one, the eldest.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, LineReportOut>?): Boolean =
            size > LIMIT
    }

    /**
     * A hit counts as use and keeps that report from eviction. A miss returns null.
     */
    operator fun get(id: String): LineReportOut? = reports[id]
    operator fun set(id: String, report: LineReportOut) { reports[id] = report }

    fun clear() = reports.clear()

    private companion object { const val LIMIT = 20 }
}
