package com.caldalin.networks.owner

import android.content.Intent
import android.os.Looper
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
import com.caldalin.networks.owner.data.SettingsStore
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account screen, opened from the networks list, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val owner = ApplicationProvider.getApplicationContext<OwnerApp>()
    private val phone = "777000001"

    @Test fun profileAndAThemeChoiceThatIsKept() {
        openAccount()
        app.onNodeWithText(phone).assertExists()
        app.onNodeWithText("1").assertExists()

        tap("داكن")
        app.waitUntil(10_000) { app.waitForIdle(); owner.repository.themeMode.value == "dark" }
        // Read back from the settings store, which keeps it across restarts.
        assertEquals("dark", runBlocking { SettingsStore(owner).themeMode.first() })
    }

    @Test fun changeThePasswordThenSignInWithTheNewOne() {
        openAccount()
        tap("تغيير كلمة السر")
        app.onNodeWithText("موافق").performClick()
        enterCode()
        waitForTag("new")
        type("new", "newpass1")
        type("again", "newpass1")
        tap("حفظ")
        waitForText("تم تغيير كلمة السر", substring = true)

        type("phone", phone)
        type("password", "newpass1")
        tap("دخول")
        enterCode()
        waitForText("شبكة النور")
    }

    @Test fun logOutAfterConfirming() {
        openAccount()
        tap("تسجيل الخروج")
        app.onNodeWithText("خروج").performClick()
        waitForTag("password")
        assertNull(owner.repository.token.value)
        assertEquals("", vm().state.value.phone)
    }

    @Test fun theSupportButtonOpensWhatsAppWithTheServersNumber() {
        openAccount()
        val number = runBlocking { owner.repository.supportWhatsapp("") }
        // The number is fetched after a short pause on the main looper's clock.
        app.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            app.onAllNodesWithText("تواصل مع الدعم عبر واتساب").fetchSemanticsNodes().isNotEmpty()
        }
        tap("تواصل مع الدعم عبر واتساب")
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://wa.me/967$number", intent.dataString)
    }

    /**
     * Signed in with one network; the profile is loaded before the account screen opens. The view
     * model's first load of the list can answer after the network was made, so the list is loaded
     * again once that load is done.
     */
    private fun openAccount() {
        backend.ownerWithNetwork(owner.repository, phone)
        app.waitUntil(10_000) { app.waitForIdle(); vm().state.value.networksReady && vm().state.value.meReady }
        runBlocking { owner.repository.refreshNetworks() }
        app.onNodeWithContentDescription("حسابي").performClick()
        waitForText("مالك الشبكة")
    }

    private fun vm() = ViewModelProvider(app.activity)[OwnerViewModel::class.java]

    private fun enterCode() {
        waitForTag("code")
        type("code", backend.code(phone))
        tap("تأكيد")
    }

    private fun type(tag: String, text: String) = app.onNodeWithTag(tag).performTextReplacement(text)

    private fun tap(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    private fun waitForTag(tag: String) =
        app.waitUntil(10_000) { app.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String, substring: Boolean = false) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
