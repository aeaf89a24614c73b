/*
 * Login response holding a token, challenge and one-time-code settings.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when the response leaves any field out.
 */
@Serializable
data class LoginOut(
    val token: String = "",
    val challenge: String = "",
    val otp_required: Boolean = false,
    val debug: Boolean = false,
    val resend_after: Int = 0,
)
