package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/** Response from the password OTP flow. */
@Serializable
data class PasswordOtpOut(
    val challenge: String = "",
    val debug: Boolean = false,
    val resend_after: Int = 0,
)
