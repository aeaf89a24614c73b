/*
 * What a sign-in, sign-up or code request leads to: the session is ready, or a one-time code must
 * be entered for challenge, with a resend allowed after resendAfterSeconds.
 */
package com.caldalin.networks.core.net

sealed interface AuthStep {
    data object Ready : AuthStep

    data class Otp(val challenge: String, val debug: Boolean, val resendAfterSeconds: Int) : AuthStep
}
