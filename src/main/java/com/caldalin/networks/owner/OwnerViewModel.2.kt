/*
 * Holds the owner login, registration and one-time-code screen state in a single OwnerUi value,
 * exposed as a StateFlow and seeded from the repository's stored url, phone and token. Setters
 * edit fields at once. Login, register and resendOtp read a snapshot, mark the state busy, then
 * run the repository call in viewModelScope and write back either the next step or an error. A
 * login that needs a code, and every registration, enters the code-pending fields through showOtp,
 * and clearOtp leaves them. Coroutine cancellation is always rethrown rather than shown as an
 * error.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.AuthStep
import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.core.net.describeApiDetail
import com.caldalin.networks.owner.data.OwnerRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Turns a server wait in seconds into an absolute epoch-millisecond deadline. For example, 30
 * gives now plus 30000, while zero or a negative value gives 0L. Multiplying by 1000L keeps the
 * arithmetic in Long.
 */
private fun resendAt(seconds: Int) =
    if (seconds > 0) System.currentTimeMillis() + seconds * 1000L else 0L

class OwnerViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = OwnerRepository(application)

    /**
     * Seeds the state from the repository's current values, so loggedIn is true exactly when a
     * token is already stored.
     */
    private val _ui = MutableStateFlow(
        OwnerUi(url = repo.url.value, phone = repo.phone.value, token = repo.token.value, loggedIn = repo.token.value != null),
    )
    val ui: StateFlow<OwnerUi> = _ui

    fun setName(v: String) = _ui.update { it.copy(name = v) }
    fun setConfirm(v: String) = _ui.update { it.copy(confirm = v) }
    fun setRegistering(v: Boolean) = _ui.update { it.copy(registering = v, error = null) }

    // Keeps only digits, at most 8 of them.
    fun setOtp(v: String) = _ui.update { it.copy(otp = v.filter(Char::isDigit).take(8)) }
    /**
     * Resets every code-related field, including otpKind back to Login, so a later login does not
     * inherit a registration's challenge, deadline or note.
     */
    fun clearOtp() = _ui.update {
        it.copy(
            otpChallenge = "",
            otp = "",
            otpDebug = false,
            otpResendAt = 0L,
            otpRequestNote = null,
            otpKind = OtpKind.Login,
            error = null,
        )
    }

    /** Enters the OTP-pending state for [step] with an optional [note], clearing any error. */
    private fun showOtp(step: AuthStep.Otp, note: String? = null) = _ui.update {
        it.copy(
            otpChallenge = step.challenge,
            otp = "",
            otpDebug = step.debug,
            otpResendAt = resendAt(step.resendAfterSeconds),
            otpRequestNote = note,
            busy = false,
            error = null,
        )
    }

    /** Shows the error of a failed OTP request and moves the resend time to any server-given retry time. */
    private fun resendFailed(e: Exception) {
        // Keeps the existing resend deadline unless the failure carries a positive retry time. A
        // result of 0 leaves otpResendAt unchanged.
        val blockedUntil = retryUntilMillis(e)
        _ui.update {
            it.copy(
                otpResendAt = if (blockedUntil > 0) blockedUntil else it.otpResendAt,
                otpRequestNote = null,
                busy = false,
                error = uiMessage(e),
            )
        }
    }

    fun resendOtp() {
        // The challenge is read from this snapshot before busy is set, and the request uses that
        // value even if the state changes meanwhile.
        val i = _ui.value
        _ui.update { it.copy(otpRequestNote = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                val fresh = repo.resendOtp(i.otpChallenge ?: "")
                // On success the new challenge replaces the old one, the countdown restarts from
                // resendAfterSeconds, and otpResent records that a resend happened.
                _ui.update {
                    it.copy(
                        busy = false,
                        otpChallenge = fresh.challenge,
                        otpDebug = fresh.debug,
                        otpResendAt = resendAt(fresh.resendAfterSeconds),
                        otpResent = true,
                        error = null,
                        resendBlockedUntil = 0L,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine instead of
                // reaching the generic handler below and showing an error.
                throw e
            } catch (e: Exception) {
                resendFailed(e)
            }
        }
    }

    /**
     * The theme goes only to the repository, and OwnerUi is not changed here.
     */
    fun setTheme(v: String) {
        viewModelScope.launch { repo.setTheme(v) }
    }

    fun login() {
        // Credentials come from this snapshot. Clearing the old challenge first means a stale code
        // is not shown while the request runs.
        val i = _ui.value
        _ui.update { it.copy(otpChallenge = "", otp = "", busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                when (val step = repo.login(i.url, i.phone, i.password)) {
                    // Ready clears the password from state and marks networks ready, then calls
                    // ensureMe once that state is written.
                    AuthStep.Ready -> {
                        _ui.update {
                            it.copy(
                                password = "",
                                otpChallenge = "",
                                otp = "",
                                busy = false,
                                networksReady = true,
                                resendBlockedUntil = 0L,
                            )
                        }
                        ensureMe()
                    }
                    is AuthStep.Otp -> showOtp(step)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Read after the failure, from the repository token rather than the UI copy.
                val hadSession = repo.token.value != null
                _ui.update { u ->
                    u.copy(
                        busy = false,
                        error = uiMessage(e),
                        // A failed retry after a session exists is a transient network error — never
                        // bounce to login. Otherwise surface the error on the login form for manual retry.
                        networksReady = u.networksReady || hadSession,
                        resendBlockedUntil = retryUntilMillis(e),
                    )
                }
            }
        }
    }

    fun register() {
        val i = _ui.value
        // Checks run in order and stop at the first problem, so a blank name is reported even when
        // the passwords also differ.
        val problem = when {
            i.name.isBlank() -> "\u0623\u062f\u062e\u0644 \u0627\u0633\u0645\u0643"
            i.password.length < 6 -> describeApiDetail(400, "invalid_password")
            i.password != i.confirm -> "\u0643\u0644\u0645\u062a\u0627 \u0627\u0644\u0633\u0631 \u063a\u064a\u0631 \u0645\u062a\u0637\u0627\u0628\u0642\u062a\u064a\u0646"
            else -> null
        }
        // On a local validation error nothing is sent and busy is left as it was.
        if (problem != null) {
            _ui.update { it.copy(error = problem) }
            return
        }

        _ui.update {
            it.copy(
                busy = true,
                error = null,
                notice = null,
                resendBlockedUntil = 0L,
            )
        }
        viewModelScope.launch {
            try {
                val challenge = repo.register(i.url, i.name, i.phone, i.password)
                showOtp(challenge)
                // showOtp does not set otpKind, so this second update marks the pending code as
                // belonging to registration.
                _ui.update {
                    it.copy(otpKind = OtpKind.Register)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unlike login, a failed registration leaves networksReady as it was and reports
                // only the error and any retry deadline.
                _ui.update { u ->
                    u.copy(
                        busy = false,
                        error = uiMessage(e),
                        resendBlockedUntil = retryUntilMillis(e),
                    )
                }
            }
        }
    }

}
