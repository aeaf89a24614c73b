/*
 * Serializable record of a charge's id, amount and reason, each kept as text.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class LineChargeOut(val id: String, val amount: String, val reason: String)
