/*
 * Covers the owner's networks list, the add-network form and moving between a network's tabs,
 * driving MainActivity and checking results on screen, in OwnerViewModel state and through the
 * repository. Every test starts with signedInWithNetwork, which waits for the view model's first
 * networks load and then reloads, so the seeded network is listed whichever answer arrives last.
 */
package com.caldalin.networks.owner

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.caldalin.networks.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The networks list, the add-network form and the network home, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class NetworksTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the application's repository is fetched after the rules have set up the app.
     */
    private val repo get() = ApplicationProvider.getApplicationContext<OwnerApp>().repository

    @Test fun theSignedInOwnerSeesTheirNetworks() {
        signedInWithNetwork()
        app.onNodeWithText("إضافة شبكة").assertExists()
    }

    @Test fun addANetworkOnceItHasAName() {
        signedInWithNetwork()
        // onFirst is used because the add-network label can match more than one node.
        app.onAllNodesWithText("إضافة شبكة").onFirst().performClick()
        app.waitForTag("netName")
        // The city and the billing mode tapped here are both checked on the saved network at the
        // end of the test.
        val city = runBlocking { repo.catalog() }.cities.last()
        app.waitForText(city.name)
        app.tap(city.name)
        app.tap("اشتراك")

        // A blank name is trimmed away, and the server refuses it.
        app.type("netName", "   ")
        // The error message shows that the create request was sent and refused, rather than the
        // form blocking it.
        app.tap("إنشاء الشبكة")
        app.waitForText("البيانات المدخلة غير صالحة")

        app.type("netName", "شبكة الأمل")
        app.type("netLocation", "الحي الشرقي")
        app.tap("إنشاء الشبكة")
        // The networks list heading returning means the form closed after a successful create.
        app.waitForText("شبكاتي")
        app.onNodeWithText("شبكة الأمل").assertExists()
        // refreshNetworks is awaited before reading networks.value, so the new network is
        // included; single fails if the name matches no network or several.
        val added = runBlocking { repo.refreshNetworks(); repo.networks.value }.single { it.name == "شبكة الأمل" }
        assertEquals(city.name to "subscription", added.city to added.billing_mode)
    }

    @Test fun openANetworkSwitchTabsAndGoBack() {
        signedInWithNetwork()
        app.tap("شبكة النور")
        app.waitForTag("tab-Sales")
        app.onNodeWithText("مخزون الكروت").assertExists()

        app.onNodeWithTag("tab-Sales").performClick()
        app.waitForText("سجل المبيعات")
        app.onNodeWithTag("tab-Lines").performClick()
        app.waitForText("الخطوط والتقارير")
        // The selected tab is checked in view model state as well as on screen.
        assertEquals(OwnerTab.Lines, vm().state.value.tab)

        app.onNodeWithContentDescription("رجوع").performClick()
        app.waitForText("إضافة شبكة")
        // Going back clears the selected network to null.
        assertEquals(null, vm().state.value.selected)
    }

    /**
     * Signed in with one network, shown in the list. The view model's first load of the list can
     * answer after the network was made, so the list is loaded again once that load is done.
     */
    private fun signedInWithNetwork() {
        // Signing up starts the view model's own list load, which may answer with or without the
        // new network.
        backend.ownerWithNetwork(repo)
        app.waitUntil(10_000) { app.waitForIdle(); vm().state.value.networksReady }
        runBlocking { repo.refreshNetworks() }
        app.waitForText("شبكة النور")
    }

    /**
     * A function, so each call resolves the view model against the current activity.
     */
    private fun vm() = ViewModelProvider(app.activity)[OwnerViewModel::class.java]
}
