package com.caldalin.networks.owner

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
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

    private val phone = "777123456"

    @Test fun signInWithACodeAfterAWrongPasswordAndAWrongCode() {
        account()
        type("phone", phone)
        type("password", "wrong-1")
        tap("دخول")
        waitForText("رقم الجوال أو كلمة السر غير صحيحة")
        app.onNodeWithContentDescription("إغلاق").performClick()
        app.onNodeWithText("رقم الجوال أو كلمة السر غير صحيحة").assertDoesNotExist()

        type("password", "secret12")
        tap("دخول")
        waitForText("إعادة الإرسال بعد", substring = true)
        type("code", backend.code(phone).map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        tap("تأكيد")
        waitForText("رمز التحقق غير صحيح")
        enterCode()
        waitSignedIn()
    }

    @Test fun createAnAccountOnceBothPasswordsMatch() {
        tap("إنشاء حساب جديد")
        type("name", "سالم")
        type("phone", phone)
        type("password", "secret12")
        type("confirm", "secret13")
        tap("إنشاء الحساب")
        waitForText("كلمتا السر غير متطابقتين")

        type("confirm", "secret12")
        tap("إنشاء الحساب")
        enterCode()
        waitSignedIn()
    }

    @Test fun resetAForgottenPasswordAndSignInWithTheNewOne() {
        account()
        type("phone", phone)
        tap("نسيت كلمة السر؟")
        tap("إرسال الرمز")
        enterCode()
        waitForTag("new")
        type("new", "newpass1")
        type("again", "newpass1")
        tap("حفظ")
        waitForText("تم تغيير كلمة السر", substring = true)

        type("password", "newpass1")
        tap("دخول")
        enterCode()
        waitSignedIn()
    }

    /**
     * An account made through the data layer; once the view model has loaded the new session's
     * networks and profile it is signed out again, so the test starts at sign in.
     */
    private fun account() {
        val repo = ApplicationProvider.getApplicationContext<OwnerApp>().repository
        runBlocking { repo.verifyRegisterOtp("", repo.register("", "سالم", phone, "secret12").challenge, backend.code(phone)) }
        val vm = ViewModelProvider(app.activity)[OwnerViewModel::class.java]
        app.waitUntil(10_000) { app.waitForIdle(); vm.state.value.meReady }
        runBlocking { repo.logout() }
        waitForTag("phone")
    }

    private fun enterCode() {
        waitForTag("code")
        type("code", backend.code(phone))
        tap("تأكيد")
    }

    /** The networks screen, empty or not, offers adding a network. */
    private fun waitSignedIn() = waitForText("إضافة شبكة")

    private fun type(tag: String, text: String) = app.onNodeWithTag(tag).performTextReplacement(text)

    private fun tap(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    private fun waitForTag(tag: String) =
        app.waitUntil(10_000) { app.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String, substring: Boolean = false) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
