/*
 * Verifies a one-time code using the passed state snapshot, choosing the registration or login
 * call by its OTP kind. On success it resets the sign-in form and loads the current user.
 */
package com.caldalin.networks.owner

import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

/**
 * Submits the one-time code. A registration challenge is verified via verifyRegisterOtp,
 * any other challenge via verifyOtp. On success the OTP state is cleared and the current
 * user is loaded; on failure the error and the retry time are shown.
 */
internal suspend fun OwnerViewModel.verifyOtp(state: OwnerUi) {
    try {
        if (state.otpKind == OtpKind.Register) {
            repo.verifyRegisterOtp(state.url, state.otpChallenge, state.otpCode)
        } else {
            repo.verifyOtp(state.url, state.otpChallenge, state.otpCode)
        }
        // Clearing the challenge, code and password and resetting the kind to Login leaves no
        // stale OTP data for the next attempt. retryUntilMillis 0 removes any countdown.
        _ui.update {
            it.copy(
                password = "", otpChallenge = "", otpCode = "", otpKind = OtpKind.Login,
                busy = false, networksReady = true, retryUntilMillis = 0L,
            )
        }
        ensureMe()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Busy is reset so the form is usable again, and the retry time comes from the
        // exception via retryUntilMillis.
        _ui.update { it.copy(busy = false, error = uiMessage(e), retryUntilMillis = retryUntilMillis(e)) }
    }
}
