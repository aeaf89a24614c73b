/*
 * Drives the owner's password recovery and password change flows, keeping all screen state in one
 * immutable OwnerUi snapshot that is exposed as a read-only StateFlow. Each action sets a loading
 * flag, runs a repository call in viewModelScope, and writes the success or error fields back
 * through update. The reset flow runs in order: verifyResetCode exchanges the challenge and code
 * for a ticket and moves resetStep to New, resetPassword spends that ticket, and cancelReset
 * returns everything to None. Cancellation is rethrown so that tearing down the scope is never
 * shown to the user as an error.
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
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = OwnerRepository(application)
    private val _ui = MutableStateFlow(OwnerUi())
    val ui: StateFlow<OwnerUi> = _ui.asStateFlow()

    /** تحقّق رمز نسيان كلمة السر والحصول على تذكرة لتعيين كلمة جديدة. */
    fun verifyResetCode() {
        // The snapshot is taken before launching, so the request sends the URL, challenge and code
        // as they were when the action started, even if those fields change while it is in flight.
        val state = _ui.value
        _ui.update { it.copy(otpNotice = null, isPasswordLoading = true, passwordError = null) }
        viewModelScope.launch {
            try {
                val ticket = repo.verifyForgot(state.url, state.otpChallenge, state.otpCode)
                // Once the code has been exchanged, the one-time code fields and expiry are
                // cleared, and the returned ticket is stored for resetPassword to send.
                _ui.update {
                    it.copy(
                        otpChallenge = "",
                        otpCode = "",
                        otpExpiresAt = 0L,
                        resetStep = ResetStep.New,
                        passwordTicket = ticket,
                        isPasswordLoading = false,
                        passwordError = null
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Every failure overwrites queuedRetryUntil with whatever retryUntilMillis derives
                // from the exception, so an earlier retry window never survives a new error.
                _ui.update {
                    it.copy(
                        isPasswordLoading = false,
                        passwordError = e.uiMessage(),
                        queuedRetryUntil = e.retryUntilMillis()
                    )
                }
            }
        }
    }

    /** تعيين كلمة سر جديدة بالتذكرة الناتجة عن تحقّق الرمز. */
    fun resetPassword(newPassword: String, again: String) {
        val state = _ui.value
        // The local checks run before any network call and never set the loading flag. For
        // example, "abcde" has 5 characters and gets the message mapped from the server's
        // invalid_password detail. "abcdef" against "abcdeg" passes the length check but fails the
        // match check.
        if (newPassword.length < 6) {
            _ui.update { it.copy(passwordError = describeApiDetail(400, "invalid_password")) }
            return
        }
        if (newPassword != again) {
            _ui.update { it.copy(passwordError = "كلمتا السر غير متطابقتين") }
            return
        }
        _ui.update { it.copy(isPasswordLoading = true, passwordError = null) }
        viewModelScope.launch {
            try {
                repo.resetPassword(state.url, state.passwordTicket, newPassword)
                // On success the whole reset state is wiped, including the typed password, and a
                // success notice is left in its place. Setting queuedRetryUntil to 0 leaves no
                // retry window pending.
                _ui.update {
                    it.copy(
                        password = "",
                        otpChallenge = "",
                        otpCode = "",
                        otpExpiresAt = 0L,
                        resetStep = ResetStep.None,
                        passwordTicket = "",
                        isPasswordLoading = false,
                        passwordError = null,
                        passwordSuccess = "تم تغيير كلمة السر. سجّل الدخول بها",
                        queuedRetryUntil = 0L
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An expired ticket sends the user back to the start of the reset flow.
                val expired = (e as? ApiException)?.detail == "otp_expired"
                _ui.update {
                    it.copy(
                        resetStep = if (expired) ResetStep.None else it.resetStep,
                        passwordTicket = if (expired) "" else it.passwordTicket,
                        isPasswordLoading = false,
                        passwordError = if (expired) "انتهت المهلة. ابدأ من جديد" else e.uiMessage(),
                        queuedRetryUntil = e.retryUntilMillis()
                    )
                }
            }
        }
    }

    /** إلغاء نسيت كلمة السر والرجوع لتسجيل الدخول. */
    fun cancelReset() {
        // This is purely local: no repository call is made. It also clears otpExpired, which the
        // other actions leave unchanged.
        _ui.update {
            it.copy(
                otpChallenge = "",
                otpCode = "",
                otpExpired = false,
                otpExpiresAt = 0L,
                otpNotice = null,
                resetStep = ResetStep.None,
                passwordTicket = "",
                passwordError = null,
                queuedRetryUntil = 0L
            )
        }
    }

    /** بدء طلب رمز يثبت ملكية الحساب قبل تغيير كلمة السر. */
    fun startPasswordChange() {
        // Clears any earlier success notice and retry window before requesting a new code.
        _ui.update {
            it.copy(
                isPasswordLoading = true, passwordError = null, passwordSuccess = null, queuedRetryUntil = 0L
            )
        }
        viewModelScope.launch {
            try {
                val otp = repo.sendPasswordOtp()
                // The code is handed to showOtp before the step switches to Otp. The ticket is
                // blanked so that nothing from an earlier reset carries into this flow.
                showOtp(otp)
                _ui.update {
                    it.copy(
                        passwordStep = PasswordStep.Otp, passwordTicket = ""
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        isPasswordLoading = false,
                        passwordError = e.uiMessage(),
                        queuedRetryUntil = e.retryUntilMillis()
                    )
                }
            }
        }
    }

}
