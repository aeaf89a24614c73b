/*
 * Holds one serializable page of line data: fee and owed amounts, scheduled and instant limits
 * with the instant run state, an optional trial, line kinds, lines, times, and report summaries
 * with the latest report.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode a response that leaves any
 * field out; the fee and owed amounts are kept as strings such as "0", not as numbers.
 */
@Serializable
data class LinesPageOut(
    val monthly_fee: String = "0",
    val max_scheduled: Int = 0,
    val max_instant: Int = 0,
    val instant_left: Int = 0,
    val instant_state: String = "idle",
    val instant_generation: Int = 0,
    val instant_error: String? = null,
    val owed: String = "0",
    val trial: LineTrialOut? = null,
    val kinds: List<LineKindOut> = emptyList(),
    val lines: List<NetworkLineOut> = emptyList(),
    val times: List<String> = emptyList(),
    val baseline: String? = null,
    val reports: List<LineReportSummaryOut> = emptyList(),
    val latest: LineReportOut? = null,
)
