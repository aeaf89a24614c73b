/*
 * Trial state record in which every field has a default, so keys missing from the JSON decode to
 * false, null or zero.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class LineTrialOut(
    val started: Boolean = false,
    val ends_at: String? = null,
    val days: Int = 0,
    val max_lines: Int = 0,
    val lines_left: Int = 0,
)
