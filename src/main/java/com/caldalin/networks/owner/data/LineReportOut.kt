/*
 * Holds one line report as kotlinx serializable data: metadata, column headers, totals, earnings
 * text, a title row, support rows and data rows.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, generated_at and source must be present; any missing property becomes an
 * empty string or an empty list.
 */
@Serializable
data class LineReportOut(
    val id: String,
    val generated_at: String,
    val source: String,
    val columns: List<String> = emptyList(),
    val totals: List<String> = emptyList(),
    val earnings: String = "",
    val earnings_label: String = "",
    val earnings_amount: String = "",
    val note: String = "",
    val title: List<ReportCellOut> = emptyList(),
    val support: List<List<ReportCellOut>> = emptyList(),
    val rows: List<LineReportRowOut> = emptyList(),
)
