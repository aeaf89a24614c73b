/*
 * Holds one mobile line's report row for kotlinx serialization, with text fields falling back to a
 * dash when absent.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "package" is read into and written from the bundle property.
 */
@Serializable
data class LineReportRowOut(
    val mobile: String,
    val kind: String,
    val kind_label: String,
    val ok: Boolean = false,
    val balance: String = "—",
    @SerialName("package") val bundle: String = "—",
    val expires: String = "—",
    val min_bill: String = "—",
    val days: String = "—",
    val detail: String = "",
    val cells: List<ReportCellOut> = emptyList(),
)
