/*
 * Requests a new OTP for the pending registration or login challenge and shows the next step;
 * failures go to resendFailed.
 */
package com.caldalin.networks.owner

import java.util.concurrent.CancellationException

/** Resend a fresh code for whichever OTP flow is pending. */
suspend fun OwnerViewModel.resendOtp(state: OwnerUi) {
    try {
        // Any otpKind other than Register uses the login resend.
        val step = if (state.otpKind == OtpKind.Register) {
            repo.resendRegister(state.url, state.otpChallenge)
        } else {
            repo.resendLoginOtp(state.url, state.otpChallenge)
        }
        showOtp(step, "أُرسل رمز جديد")
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        resendFailed(e)
    }
}
