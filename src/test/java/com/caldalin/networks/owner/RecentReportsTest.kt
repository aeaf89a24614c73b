/*
 * Checks that RecentReports keeps at most twenty reports and that adding a twenty-first evicts the
 * least recently read one, where a read counts as a use.
 */
package com.caldalin.networks.owner

import com.caldalin.networks.owner.data.LineReportOut
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class RecentReportsTest {
    @Test fun keepsTwentyDroppingTheLeastRecentlyRead() {
        val cache = RecentReports()
        for (i in 1..20) cache["r$i"] = LineReportOut("r$i", "2025-01-01T00:00:00Z", "instant")
        assertNotNull(cache["r1"]) // a read makes r1 the most recent
        cache["r21"] = LineReportOut("r21", "2025-01-02T00:00:00Z", "instant")
        assertNull(cache["r2"])
        assertNotNull(cache["r1"])
        assertNotNull(cache["r21"])
    }
}
