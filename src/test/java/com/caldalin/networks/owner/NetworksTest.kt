package com.caldalin.networks.owner

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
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

    private val repo get() = ApplicationProvider.getApplicationContext<OwnerApp>().repository

    @Test fun theSignedInOwnerSeesTheirNetworks() {
        signedInWithNetwork()
        app.onNodeWithText("إضافة شبكة").assertExists()
    }

    @Test fun addANetworkOnceItHasAName() {
        signedInWithNetwork()
        app.onAllNodesWithText("إضافة شبكة").onFirst().performClick()
        waitForTag("netName")
        val city = runBlocking { repo.catalog() }.cities.last()
        waitForText(city.name)
        tap(city.name)
        tap("اشتراك")

        // A blank name is trimmed away, and the server refuses it.
        type("netName", "   ")
        tap("إنشاء الشبكة")
        waitForText("البيانات المدخلة غير صالحة")

        type("netName", "شبكة الأمل")
        type("netLocation", "الحي الشرقي")
        tap("إنشاء الشبكة")
        waitForText("شبكاتي")
        app.onNodeWithText("شبكة الأمل").assertExists()
        val added = runBlocking { repo.refreshNetworks(); repo.networks.value }.single { it.name == "شبكة الأمل" }
        assertEquals(city.name to "subscription", added.city to added.billing_mode)
    }

    @Test fun openANetworkSwitchTabsAndGoBack() {
        signedInWithNetwork()
        tap("شبكة النور")
        waitForTag("tab-Sales")
        app.onNodeWithText("مخزون الكروت").assertExists()

        app.onNodeWithTag("tab-Sales").performClick()
        waitForText("سجل المبيعات")
        app.onNodeWithTag("tab-Lines").performClick()
        waitForText("الخطوط والتقارير")
        assertEquals(OwnerTab.Lines, vm().state.value.tab)

        app.onNodeWithContentDescription("رجوع").performClick()
        waitForText("إضافة شبكة")
        assertEquals(null, vm().state.value.selected)
    }

    /**
     * Signed in with one network, shown in the list. The view model's first load of the list can
     * answer after the network was made, so the list is loaded again once that load is done.
     */
    private fun signedInWithNetwork() {
        backend.ownerWithNetwork(repo)
        app.waitUntil(10_000) { app.waitForIdle(); vm().state.value.networksReady }
        runBlocking { repo.refreshNetworks() }
        waitForText("شبكة النور")
    }

    private fun vm() = ViewModelProvider(app.activity)[OwnerViewModel::class.java]

    private fun type(tag: String, text: String) = app.onNodeWithTag(tag).performTextReplacement(text)

    private fun tap(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    private fun waitForTag(tag: String) =
        app.waitUntil(10_000) { app.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
