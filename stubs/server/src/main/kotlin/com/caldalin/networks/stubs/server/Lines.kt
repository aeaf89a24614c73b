/*
 * Stand-in for the Owner App's backend (not available here): a network's phone lines, its report
 * schedule and the line reports. The first lines of a network are free for a trial period; any
 * other line, and a trial line once the trial is over, is charged the rest of the month
 * (monthly fee x remaining days / days in the month, Aden time) and stays stopped, as no payment
 * reaches this stand-in. There is no telecom source here either: a report row simulates the
 * line's bundle from its kind in the data file, spread evenly over a cycle that starts on the
 * day the line was added. An instant report runs for instant_seconds and is then done; scheduled
 * reports are made for the saved times that have passed whenever the network's lines are read.
 */
package com.caldalin.networks.stubs.server

import com.caldalin.networks.stubs.server.Backend.Companion.ADEN
import com.caldalin.networks.stubs.server.Backend.Companion.iso
import com.caldalin.networks.stubs.server.Backend.Companion.money
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal class Line(val id: String, var mobile: String, val kind: LineKind, val createdAt: Instant, val trialEndsAt: Instant?) {
    var charge: Fee? = null
}

internal class Report(val id: String, val at: Instant, val source: String, val rows: List<JsonElement>)

internal fun Backend.owed(n: Network): BigDecimal = n.lines.mapNotNull { it.charge?.amount }.fold(BigDecimal.ZERO, BigDecimal::add)

private fun Backend.trialEnd(n: Network): Instant? = n.trialStart?.plus(ref.lines.trial.days, ChronoUnit.DAYS)

private fun Backend.charge(n: Network, line: Line, day: LocalDate, reason: String) {
    val due = BigDecimal(ref.terms.line_monthly_fee).multiply(BigDecimal(day.lengthOfMonth() - day.dayOfMonth + 1))
        .divide(BigDecimal(day.lengthOfMonth()), 2, RoundingMode.HALF_UP)
    val fee = Fee(nextId(), now(), line.mobile, due, reason)
    n.fees += fee
    line.charge = fee
}

/** Charges the trial lines whose trial is over. */
internal fun Backend.settleLines(n: Network) {
    n.lines.filter { it.charge == null && it.trialEndsAt != null && now() >= it.trialEndsAt }.forEach {
        charge(n, it, it.trialEndsAt!!.atZone(ADEN).toLocalDate(), "بقية الشهر بعد الفترة المجانية")
    }
}

private fun mobile(s: String): String = s.trim().takeIf { Regex("\\d{5,15}").matches(it) } ?: throw ApiError(400, "validation_error")

private fun line(n: Network, id: String) = n.lines.find { it.id == id } ?: throw ApiError(404, "not_found")

internal fun Backend.addLine(n: Network, r: Req): JsonElement {
    settleLines(n)
    val mobile = mobile(r.str("mobile"))
    val kind = ref.lines.kinds.find { it.id == r.str("kind") } ?: throw ApiError(400, "validation_error")
    if (n.lines.any { it.mobile == mobile }) throw ApiError(409, "duplicate_line")
    if (n.lines.size >= ref.lines.max_lines) throw ApiError(409, "line_limit")
    if (n.trialStart == null) n.trialStart = now()
    val free = now() < trialEnd(n)!! && n.trialUsed < ref.lines.trial.max_lines
    val line = Line(nextId().toString(), mobile, kind, now(), if (free) trialEnd(n) else null)
    n.lines += line
    if (free) n.trialUsed++ else charge(n, line, now().atZone(ADEN).toLocalDate(), "بقية الشهر")
    return obj()
}

internal fun Backend.changeLine(n: Network, id: String, r: Req): JsonElement {
    val line = line(n, id)
    val mobile = mobile(r.str("new_mobile"))
    if (n.lines.any { it !== line && it.mobile == mobile }) throw ApiError(409, "duplicate_line")
    line.mobile = mobile
    return obj()
}

internal fun Backend.deleteLine(n: Network, id: String): JsonElement {
    n.lines -= line(n, id)
    return obj()
}

/** Times are HH:MM in Aden time, at most max_scheduled; the baseline, if any, is one of them. */
internal fun Backend.saveTimes(n: Network, r: Req): JsonElement {
    val times = (r.element("times") as? JsonArray ?: throw ApiError(400, "validation_error"))
        .map { (it as? JsonPrimitive)?.content.orEmpty() }
    if (times.any { !Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(it) }) throw ApiError(400, "validation_error")
    val sorted = times.distinct().sorted()
    val baseline = r.opt("baseline")?.takeIf { it.isNotBlank() }
    if (sorted.size > ref.lines.max_scheduled || (baseline != null && baseline !in sorted)) throw ApiError(400, "validation_error")
    tick(n)
    n.times = sorted
    n.baseline = baseline
    n.scheduledSince = now()
    return obj()
}

private fun Backend.instantLeft(n: Network): Int {
    val today = now().atZone(ADEN).toLocalDate()
    return ref.lines.max_instant - n.instantRuns.count { it.atZone(ADEN).toLocalDate() == today }
}

/** Starts a run with a new generation, unless one is running already. */
internal fun Backend.startInstant(n: Network): JsonElement {
    tick(n)
    if (n.instantState != "running") {
        if (instantLeft(n) <= 0) throw ApiError(409, "instant_limit")
        if (n.lines.isEmpty()) throw ApiError(409, "report_failed")
        n.generation++
        n.instantState = "running"
        n.instantError = null
        n.instantReport = null
        n.instantStarted = now()
        n.instantRuns += now()
    }
    return instantOut(n)
}

internal fun instantOut(n: Network): JsonElement = obj(
    "state" to n.instantState, "report_id" to n.instantReport, "error" to n.instantError, "generation" to n.generation,
)

/** Makes the scheduled reports whose time has come and finishes an instant run that has had its time. */
internal fun Backend.tick(n: Network) {
    settleLines(n)
    val since = n.scheduledSince
    if (since != null && n.times.isNotEmpty()) {
        var day = since.atZone(ADEN).toLocalDate()
        while (!day.isAfter(now().atZone(ADEN).toLocalDate())) {
            n.times.map { day.atTime(LocalTime.parse(it)).atZone(ADEN).toInstant() }
                .filter { it > since && it <= now() }
                .forEach { n.reports += report(n, "scheduled", it) }
            day = day.plusDays(1)
        }
        n.scheduledSince = now()
    }
    val started = n.instantStarted
    if (n.instantState == "running" && started != null &&
        now() >= started.plusMillis((ref.lines.instant_seconds * 1000).toLong())
    ) {
        if (n.lines.isEmpty()) {
            n.instantState = "failed"
            n.instantError = "report_failed"
        } else {
            val report = report(n, "instant", now())
            n.reports += report
            n.instantState = "done"
            n.instantReport = report.id
        }
    }
}

private fun Backend.report(n: Network, source: String, at: Instant): Report {
    val day = at.atZone(ADEN).toLocalDate()
    val rows = n.lines.filter { it.createdAt <= at }.map { line ->
        val k = line.kind
        // Only a trial line runs, and only until its trial ends: a charged line stays stopped.
        if (line.trialEndsAt == null || at >= line.trialEndsAt) {
            obj("mobile" to line.mobile, "kind" to k.id, "kind_label" to k.label, "ok" to false, "detail" to "الخط موقوف حتى سداد الرسوم")
        } else {
            val used = ChronoUnit.DAYS.between(line.createdAt.atZone(ADEN).toLocalDate(), day).mod(k.cycle_days)
            val left = k.cycle_days - used
            val balance = BigDecimal(k.bundle_gb * left).divide(BigDecimal(k.cycle_days), 2, RoundingMode.HALF_UP)
            obj(
                "mobile" to line.mobile, "kind" to k.id, "kind_label" to k.label, "ok" to true,
                "balance" to "${balance.toPlainString()} GB", "package" to k.`package`,
                "expires" to day.plusDays(left.toLong()).toString(), "min_bill" to k.min_bill, "days" to left.toString(),
            )
        }
    }
    return Report(nextId().toString(), at, source, rows)
}

private fun reportOut(r: Report) = obj("id" to r.id, "generated_at" to iso(r.at), "source" to r.source, "rows" to r.rows)

internal fun Backend.lineReport(n: Network, id: String): JsonElement =
    reportOut(n.reports.find { it.id == id } ?: throw ApiError(404, "not_found"))

internal fun Backend.linesPage(n: Network): JsonElement {
    tick(n)
    val trial = ref.lines.trial
    val end = trialEnd(n)
    val reports = n.reports.sortedByDescending { it.at }
    return obj(
        "monthly_fee" to ref.terms.line_monthly_fee,
        "max_scheduled" to ref.lines.max_scheduled,
        "max_instant" to ref.lines.max_instant,
        "instant_left" to maxOf(0, instantLeft(n)),
        "instant_state" to n.instantState,
        "instant_generation" to n.generation,
        "instant_error" to n.instantError,
        "owed" to money(owed(n)),
        "trial" to obj(
            "started" to (end != null),
            "ends_at" to end?.let(::iso),
            "days" to trial.days,
            "max_lines" to trial.max_lines,
            "lines_left" to if (end != null && now() >= end) 0 else trial.max_lines - n.trialUsed,
        ),
        "kinds" to ref.lines.kinds.map { obj("id" to it.id, "label" to it.label, "icon_url" to it.icon_url) },
        "lines" to n.lines.map {
            obj(
                "id" to it.id, "mobile" to it.mobile, "kind" to it.kind.id, "kind_label" to it.kind.label,
                "icon_url" to it.kind.icon_url, "is_active" to (it.charge == null), "created_at" to iso(it.createdAt),
                "trial_ends_at" to it.trialEndsAt?.let(::iso),
                "charge" to it.charge?.let { c -> obj("id" to c.id.toString(), "amount" to money(c.amount), "reason" to c.reason) },
            )
        },
        "times" to n.times,
        "baseline" to n.baseline,
        "reports" to reports.map { obj("id" to it.id, "generated_at" to iso(it.at), "source" to it.source) },
        "latest" to reports.firstOrNull()?.let(::reportOut),
    )
}
