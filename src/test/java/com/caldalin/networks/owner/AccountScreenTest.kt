package com.caldalin.networks.owner

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

        app.tap("داكن")
        app.waitUntil(10_000) { app.waitForIdle(); owner.repository.themeMode.value == "dark" }
        // Read back from the settings store, which keeps it across restarts.
        assertEquals("dark", runBlocking { SettingsStore(owner).themeMode.first() })
    }

    @Test fun changeThePasswordThenSignInWithTheNewOne() {
        openAccount()
        app.tap("تغيير كلمة السر")
        app.onNodeWithText("موافق").performClick()
        enterCode()
        app.waitForTag("new")
        app.type("new", "newpass1")
        app.type("again", "newpass1")
        app.tap("حفظ")
        app.waitForText("تم تغيير كلمة السر", substring = true)

        app.type("phone", phone)
        app.type("password", "newpass1")
        app.tap("دخول")
        enterCode()
        app.waitForText("شبكة النور")
    }

    @Test fun logOutAfterConfirming() {
        openAccount()
        app.tap("تسجيل الخروج")
        app.onNodeWithText("خروج").performClick()
        app.waitForTag("password")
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
        app.tap("تواصل مع الدعم عبر واتساب")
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
        app.waitForText("مالك الشبكة")
    }

    private fun vm() = ViewModelProvider(app.activity)[OwnerViewModel::class.java]

    private fun enterCode() {
        app.waitForTag("code")
        app.type("code", backend.code(phone))
        app.tap("تأكيد")
    }
}
