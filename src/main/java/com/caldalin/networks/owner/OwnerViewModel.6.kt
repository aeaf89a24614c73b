/*
 * Holds the owner's password change as a small state machine over a single OwnerUi flow: an OTP is
 * sent or resent, the entered code is traded for a ticket, and the ticket plus the new password is
 * saved. Each action sets busy and clears the old error before it launches repository work in
 * viewModelScope, then writes the result or error back into the same state. A successful save
 * signs the user out, and two private fields carry the sign-out behaviour.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.ApiException
import com.caldalin.networks.core.net.describeApiDetail
import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.OwnerRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Written only in savePassword just before logout, so it is already set when onSignedOut runs.
     */
    private var clearPhoneOnSignOut = false
    private var signOutNote: String? = null
    private val repo = OwnerRepository(application)
    private val _ui = MutableStateFlow(OwnerUi())
    val ui: StateFlow<OwnerUi> = _ui

    fun resendPasswordOtp() {
        // Stale info and error are cleared up front, so after a failed resend only the new outcome
        // shows.
        _ui.update { it.copy(info = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                showOtp(
                    repo.sendPasswordOtp(),
                    "\u0623\u064f\u0631\u0633\u0644 \u0631\u0645\u0632 \u062c\u062f\u064a\u062f",
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cleared viewModelScope stops the coroutine
                // instead of showing an error.
                throw e
            } catch (e: Exception) {
                resendFailed(e)
            }
        }
    }

    fun verifyPasswordOtp() {
        // The challenge and code are read before busy is set, so the request uses the values the
        // user submitted.
        val state = _ui.value
        _ui.update { it.copy(info = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                val ticket = repo.verifyPasswordOtp(state.otpChallenge, state.otpCode)
                // On success the OTP fields and resend timer are emptied and the flow moves to
                // PasswordStep.New, which holds the ticket that savePassword sends.
                _ui.update {
                    it.copy(
                        otpChallenge = "",
                        otpCode = "",
                        resendAtMillis = 0L,
                        passwordStep = PasswordStep.New,
                        passwordTicket = ticket,
                        busy = false,
                        error = null,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // retryUntilMillis comes from the exception, so a rate-limited reply can carry a
                // wait time into the UI.
                _ui.update {
                    it.copy(
                        busy = false,
                        error = e.uiMessage(),
                        retryUntilMillis = e.retryUntilMillis(),
                    )
                }
            }
        }
    }

    fun savePassword(newPassword: String, again: String) {
        val state = _ui.value
        // Both checks run locally before busy is set, so no request is made. For example, "abc12"
        // has 5 characters and gets the invalid_password message without a network call.
        if (newPassword.length < 6) {
            _ui.update { it.copy(error = describeApiDetail(400, "invalid_password")) }
            return
        }
        if (newPassword != again) {
            _ui.update {
                it.copy(
                    error = "\u0643\u0644\u0645\u062a\u0627 \u0627\u0644\u0633\u0631 \u063a\u064a\u0631 \u0645\u062a\u0637\u0627\u0628\u0642\u062a\u064a\u0646",
                )
            }
            return
        }
        _ui.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.setPassword(state.passwordTicket, newPassword)
                // Both fields are set before logout so they are in place when the sign-out
                // handling reads them.
                clearPhoneOnSignOut = false
                signOutNote =
                    "\u062a\u0645 \u062a\u063a\u064a\u064a\u0631 \u0643\u0644\u0645\u0629 \u0627\u0644\u0633\u0631. \u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 \u062c\u062f\u064a\u062f"
                repo.logout()
                // onSignedOut is called here only when logout has already cleared the token. If
                // the token is still present, this method does not call it.
                if (repo.token.value == null) {
                    onSignedOut()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An expired ticket sends the user back to the start of the password change.
                val expired = (e as? ApiException)?.detail == "otp_expired"
                _ui.update {
                    it.copy(
                        passwordStep = if (expired) PasswordStep.None else it.passwordStep,
                        passwordTicket = if (expired) "" else it.passwordTicket,
                        busy = false,
                        error = if (expired) {
                            "\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u0645\u0647\u0644\u0629. \u0627\u0628\u062f\u0623 \u062a\u063a\u064a\u064a\u0631 \u0643\u0644\u0645\u0629 \u0627\u0644\u0633\u0631 \u0645\u0646 \u062c\u062f\u064a\u062f"
                        } else {
                            // Any other failure keeps the ticket and the step, so the user can try
                            // the save again.
                            e.uiMessage()
                        },
                        retryUntilMillis = e.retryUntilMillis(),
                    )
                }
            }
        }
    }

    /**
     * Resets every OTP and password field, including the retry timer, back to the starting state.
     * busy is left as it is.
     */
    fun cancelPasswordChange() {
        _ui.update {
            it.copy(
                otpChallenge = "",
                otpCode = "",
                otpSent = false,
                resendAtMillis = 0L,
                info = null,
                passwordStep = PasswordStep.None,
                passwordTicket = "",
                error = null,
                retryUntilMillis = 0L,
            )
        }
    }
}
