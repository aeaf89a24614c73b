/*
 * Walks the owner sign-in flows through MainActivity: password sign-in followed by a one-time
 * code, account creation with a password confirmation, and a password reset. Codes are read from
 * StubBackend by phone number, so the tests enter exactly the code the server issued. Tests that
 * need an existing account call account first, which creates one through the repository and signs
 * out, leaving the phone field on screen.
 */
package com.caldalin.networks.owner

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.caldalin.networks.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in jobs through MainActivity against the stand-in backend, codes read from the server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * The same number is used to register and to look up the server's codes.
     */
    private val phone = "777123456"

    @Test fun signInWithACodeAfterAWrongPasswordAndAWrongCode() {
        account()
        app.type("phone", phone)
        app.type("password", "wrong-1")
        app.tap("دخول")
        app.waitForText("رقم الجوال أو كلمة السر غير صحيحة")
        // Closing the error banner must remove its message.
        app.onNodeWithContentDescription("إغلاق").performClick()
        app.onNodeWithText("رقم الجوال أو كلمة السر غير صحيحة").assertDoesNotExist()

        // The right password leads to the code step rather than straight into the app.
        app.type("password", "secret12")
        app.tap("دخول")
        app.waitForText("إعادة الإرسال بعد", substring = true)
        // Each digit of the real code is shifted by one modulo 10, so 0429 becomes 1530: same
        // length, every digit different, so the code is always wrong.
        app.type("code", backend.code(phone).map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        app.tap("تأكيد")
        app.waitForText("رمز التحقق غير صحيح")
        // After a wrong code the real code is still accepted.
        enterCode()
        waitSignedIn()
    }

    @Test fun createAnAccountOnceBothPasswordsMatch() {
        app.tap("إنشاء حساب جديد")
        app.type("name", "سالم")
        app.type("phone", phone)
        app.type("password", "secret12")
        app.type("confirm", "secret13")
        app.tap("إنشاء الحساب")
        // A mismatched confirmation shows the mismatch message and does not move on to the code
        // step.
        app.waitForText("كلمتا السر غير متطابقتين")

        app.type("confirm", "secret12")
        app.tap("إنشاء الحساب")
        enterCode()
        waitSignedIn()
    }

    @Test fun resetAForgottenPasswordAndSignInWithTheNewOne() {
        account()
        app.type("phone", phone)
        app.tap("نسيت كلمة السر؟")
        // Sending the reset code leads to the code step; after the code, the new-password fields
        // appear.
        app.tap("إرسال الرمز")
        enterCode()
        app.waitForTag("new")
        app.type("new", "newpass1")
        app.type("again", "newpass1")
        app.tap("حفظ")
        app.waitForText("تم تغيير كلمة السر", substring = true)

        // Signing in with the new password still asks for a code.
        app.type("password", "newpass1")
        app.tap("دخول")
        enterCode()
        waitSignedIn()
    }

    /**
     * An account made through the data layer; once the view model has loaded the new session's
     * networks and profile it is signed out again, so the test starts at sign in.
     */
    private fun account() {
        // The repository is the same one the running app uses, so a session made here becomes the
        // app's session.
        val repo = ApplicationProvider.getApplicationContext<OwnerApp>().repository
        // register returns a challenge that verifyRegisterOtp completes with the code the backend
        // issued for this phone.
        runBlocking { repo.verifyRegisterOtp("", repo.register("", "سالم", phone, "secret12").challenge, backend.code(phone)) }
        val vm = ViewModelProvider(app.activity)[OwnerViewModel::class.java]
        // Waits for meReady so the view model's loads for the new session have finished before
        // logout and cannot overlap it.
        app.waitUntil(10_000) { app.waitForIdle(); vm.state.value.meReady }
        runBlocking { repo.logout() }
        // The phone field appearing shows the sign-in screen is back.
        app.waitForTag("phone")
    }

    private fun enterCode() {
        // The code field appears only after the server answers, so the test waits for it before
        // typing.
        app.waitForTag("code")
        app.type("code", backend.code(phone))
        app.tap("تأكيد")
    }

    /** The networks screen, empty or not, offers adding a network. */
    private fun waitSignedIn() = app.waitForText("إضافة شبكة")
}
