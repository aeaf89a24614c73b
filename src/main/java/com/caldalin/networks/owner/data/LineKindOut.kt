/*
 * Serializable record of id and label; icon_url falls back to its default when omitted.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class LineKindOut(
    val id: String,
    val label: String,
    val icon_url: String = "",
)
