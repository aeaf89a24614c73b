/*
 * Serializable payload of time strings plus an optional baseline that decodes as null when absent.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class TimesIn(
    val times: List<String>,
    val baseline: String? = null,
)
