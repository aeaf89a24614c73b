/*
 * Serializable report cell whose missing fields decode to defaults: tone "ink", bold false.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable data class ReportCellOut(val text: String = "", val tone: String = "ink", val bold: Boolean = false)
