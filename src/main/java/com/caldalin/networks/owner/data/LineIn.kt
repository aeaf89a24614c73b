/*
 * Serializable input pairing a mobile value with a kind, both plain strings.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class LineIn(
    val mobile: String,
    val kind: String,
)
