/*
 * Serializable carrier of a single margin percent, held as a string rather than a number.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class PosMarginIn(val percent: String)
