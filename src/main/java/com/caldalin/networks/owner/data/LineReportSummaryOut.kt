/*
 * Report summary record for kotlinx.serialization, in which all three string fields are required.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class LineReportSummaryOut(
    val id: String,
    val generated_at: String,
    val source: String
)
