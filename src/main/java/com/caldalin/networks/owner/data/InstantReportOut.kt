/*
 * Serializable result with a required state, nullable report_id and error defaulting to null, and
 * generation defaulting to zero.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class InstantReportOut(
    val state: String,
    val report_id: String? = null,
    val error: String? = null,
    val generation: Int = 0
)
