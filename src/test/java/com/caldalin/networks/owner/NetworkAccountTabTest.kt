/*
 * Drives a network's Account tab through MainActivity under Robolectric, with StubBackend as the
 * server and the app's repository used both to seed data and to read back what the screen saved.
 * Every test first goes through signedInWith, which waits for the view model's initial networks
 * load before creating a second network, then waits for that network to reach the view model's
 * state. Checks mix UI semantics queries with direct reads of OwnerViewModel state and repository
 * calls, polled with waitUntil while the main thread keeps running.
 */
package com.caldalin.networks.owner

import android.content.ClipboardManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.centerLeft
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.caldalin.networks.StubBackend
import com.caldalin.networks.core.ui.whatsappUri
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The network's Account tab through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class NetworkAccountTabTest {
    /**
     * Order 0 applies the backend rule around the activity rule at order 1, so the backend is in
     * place before MainActivity is launched.
     */
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so the application and its repository are looked up on
     * each use, after the rules have run.
     */
    private val repo get() = ApplicationProvider.getApplicationContext<OwnerApp>().repository
    /**
     * Resolved against the live activity on each use; ViewModelProvider returns the same
     * activity-scoped OwnerViewModel that the screen uses.
     */
    private val vm get() = ViewModelProvider(app.activity)[OwnerViewModel::class.java]

    @Test fun detailsSubscriptionAndWalletsOfASubscriptionNetworkOnly() {
        val id = signedInWith("subscription")
        val net = vm.state.value.networks.first { it.id == id }
        // The first load shows the spinner until the dashboard arrives.
        app.runOnUiThread {
            // open, selectTab and the loading check run in one UI-thread block, so the main looper
            // cannot deliver the dashboard in between; that keeps loadingDash true and dashboard
            // null at the check.
            vm.open(net)
            vm.selectTab(OwnerTab.Account)
            assertTrue(vm.state.value.loadingDash && vm.state.value.dashboard == null)
        }
        app.waitForText("حالة الاشتراك")
        // onAllNodesWithText is used because a label may appear in several nodes, where
        // onNodeWithText would fail; each label only has to appear at least once.
        listOf("شبكة الأمل", "حي السلام", "تعمل", "اشتراك", "تجريبي · 14 يوماً", "0%", "3").forEach {
            app.onAllNodesWithText(it).fetchSemanticsNodes().let { nodes -> assertTrue(it, nodes.isNotEmpty()) }
        }
        // Wallet rows are composed only after switching to the wallets section, so none exist yet.
        app.onNodeWithText("جيب").assertDoesNotExist()
        app.tap("المحافظ")
        app.waitForText("جيب")
        app.onNodeWithText("بانتظار التفعيل").assertExists()

        // A commission network has neither subscription nor wallets.
        app.runOnUiThread { vm.back(); vm.open(vm.state.value.networks.first { it.id != id }); vm.selectTab(OwnerTab.Account) }
        // vm.back clears the selection first, and first { it.id != id } picks the default
        // commission network, the only other network the helper creates.
        app.waitForText("عمولة")
        app.onNodeWithText("المحافظ").assertDoesNotExist()
    }

    @Test fun mikrotikStepsAreNumberedAndACommandIsCopied() {
        val id = openAccountTab()
        // The expected titles and commands come from the same dashboard the tab renders, and the
        // !! fails the test if this reseller network's dashboard has no mikrotik block.
        val steps = runBlocking { repo.dashboard(id) }.mikrotik!!.steps
        // Waiting for the third step checks one-based numbering composed as the number, a dot and
        // the title.
        app.waitForText("3. ${steps[2].title}")
        app.onNodeWithText("1. ${steps[0].title}").assertExists()
        // The first copy button belongs to the first step, so the first step's code must be what
        // reaches the clipboard and the toast.
        app.onAllNodesWithText("نسخ")[0].performScrollTo().performClick()
        val clip = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(steps[0].code, clip.getItemAt(0).text.toString())
        assertEquals("تم النسخ", ShadowToast.getTextOfLatestToast())
    }

    @Test fun widgetColourFromTheHueBarOrTypedHexIsSavedAndShownAgain() {
        val id = openAccountTab()
        app.waitForText("حفظ اللون")
        // Reads the colour from the repository on each call, so it reflects what the server stored
        // rather than what the field shows.
        fun saved() = runBlocking { repo.dashboard(id) }.network.widget_color

        // A hex that does not read as #RRGGBB cannot be saved.
        app.onNodeWithTag("hex").performScrollTo().performTextReplacement("#12ab3z")
        app.onNodeWithText("حفظ اللون").performScrollTo().assertIsNotEnabled()
        // The invalid entry left the stored colour at the network's starting value.
        assertEquals("#0277bd", saved())

        // Upper-case digits are accepted; the waits below show the value is stored and shown again
        // in lower case.
        app.onNodeWithTag("hex").performTextReplacement("#12AB34")
        app.tap("حفظ اللون")
        // waitForIdle inside the poll lets the save coroutine and its request finish between
        // checks.
        app.waitUntil(10_000) { app.waitForIdle(); saved() == "#12ab34" }
        // The reloaded dashboard seeds the field again, in the saved spelling.
        app.waitUntil(10_000) { app.waitForIdle(); vm.state.value.dashboard?.network?.widget_color == "#12ab34" }
        app.onNodeWithTag("hex").assertTextContains("#12ab34")

        // The left end of the hue bar is hue 0, keeping #12ab34's saturation and value.
        app.onNodeWithTag("hue").performScrollTo().performTouchInput { click(centerLeft) }
        // Worked example: in #12ab34 the maximum channel is ab and the minimum 12, so hue 0 with
        // the same saturation and value puts ab in red and 12 in green and blue, giving #ab1212.
        app.onNodeWithTag("hex").assertTextContains("#ab1212")
        app.tap("حفظ اللون")
        app.waitUntil(10_000) { app.waitForIdle(); saved() == "#ab1212" }
    }

    @Test fun supportButtonOpensTheServersWhatsAppNumber() {
        openAccountTab()
        // supportWhatsapp with an empty argument returns the number the server hands out, which
        // the button's URI is built from.
        val number = runBlocking { repo.supportWhatsapp("") }
        // The number is fetched after a short pause on the main looper's clock.
        app.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            app.onAllNodesWithText("تواصل مع الدعم عبر واتساب").fetchSemanticsNodes().isNotEmpty()
        }
        app.tap("تواصل مع الدعم عبر واتساب")
        // nextStartedActivity takes the intent the tap started, and its data must equal the URI
        // whatsappUri builds from that number.
        assertEquals(Uri.parse(whatsappUri(number)), shadowOf(app.activity).nextStartedActivity.data)
    }

    /** Signs up with the default commission network plus one in [mode]; returns the latter's id. */
    private fun signedInWith(mode: String): String {
        // After this call the view model begins its own networks load for the new session.
        backend.ownerWithNetwork(repo)
        // The networks load that signing in starts must land before the new network's, not after.
        app.waitUntil(10_000) { app.waitForIdle(); vm.state.value.networksReady }
        // The network goes straight through the repository, in the catalog's first city, with the
        // billing mode passed in.
        val id = runBlocking { repo.createNetwork("شبكة الأمل", "حي السلام", repo.catalog().cities.first().id, mode) }
        // The view model learns of the network only through a later list load, so this waits until
        // it shows up in state.
        app.waitUntil(10_000) { app.waitForIdle(); vm.state.value.networks.any { it.id == id } }
        return id
    }

    /**
     * Opens the Account tab of a new reseller network by tapping through the list, returning its
     * id once the tab's settings heading has rendered.
     */
    private fun openAccountTab(): String {
        val id = signedInWith("reseller")
        app.waitForText("شبكة الأمل")
        app.tap("شبكة الأمل")
        app.onNodeWithTag("tab-Account").performClick()
        app.waitForText("اعدادات المايكروتك")
        return id
    }
}
