/*
 * Serializable pair holding a challenge and an otp string, both required.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpIn(val challenge: String, val otp: String)
