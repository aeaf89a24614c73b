/*
 * Drives a network's Sales and POS tabs through MainActivity: the ledger with its channel switch,
 * outlet filter and paging, linked outlets and their detail pane, outlet search and link requests,
 * recording and editing collections, and the POS margin. Data is seeded through the repository and
 * StubBackend's server clock, then the screen is checked against OwnerViewModel state and
 * repository reads. Every test calls signedIn first, which stores the network id in the shared id
 * field, and reaches a tab through openTab; until polls for up to ten seconds while letting the
 * main thread run.
 */
package com.caldalin.networks.owner

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.caldalin.networks.StubBackend
import com.caldalin.networks.owner.data.OwnerTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Sales and POS tabs through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SalesPosTabsTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val repo get() = ApplicationProvider.getApplicationContext<OwnerApp>().repository
    private val vm get() = ViewModelProvider(app.activity)[OwnerViewModel::class.java]
    /**
     * Set by signedIn and read by every test and helper after it; empty until then.
     */
    private var id = ""

    // Outlets of the server's data: 201 and 204 take link requests and collections at once, 202
    // leaves a link request pending.
    private val grocery = "بقالة الأمانة"
    /**
     * This outlet is 204 and the grocery outlet is 201, as the detail and search tests show by id.
     */
    private val library = "مكتبة الوفاء"

    @Test fun ledgerChannelsOutletFilterBalanceDaysPagingAndReceipt() {
        signedIn()
        // Seeds 20 collections of 10 on outlet 201, moves the server clock one day (86,400
        // seconds), then adds 10 collections of 5 on 204: 30 entries, 250 in total.
        val later = runBlocking {
            repo.requestPos(id, "201"); repo.requestPos(id, "204")
            repeat(20) { repo.addCollection(id, "201", "10") }
            backend.server.advance(86_400)
            repeat(10) { repo.addCollection(id, "204", "5") }
            // Asking for a ledger page of one returns only the newest entry, whose timestamp gives
            // the later day's header.
            repo.ledger(id, "pos", null, 1, emptyList()).entries.single().created_at
        }
        openTab(OwnerTab.Sales)
        waitForText("رصيدك لدى المنصة")
        // The channel shown first holds none of the seeded outlet collections.
        waitForText("لا حركات بعد")

        // The channel switch, not the tab of the same name.
        app.onNode(hasText("نقاط البيع") and !hasTestTag("tab-Pos")).performClick()
        // The channel switch shares its label with the POS tab, so the matcher excludes the node
        // tagged tab-Pos.
        waitForText("المستحق على نقاط البيع")
        // 20 × 10 + 10 × 5 = 250, shown as owed and therefore negative.
        waitForText("-250")
        // Newest first, one header per day; the first page holds 25 of the 30 entries.
        waitForText(OwnerTime.dayLabel(later))
        // performScrollToNode fails if the other day's header is not in the list.
        list().performScrollToNode(hasText("اليوم"))
        assertEquals(25, vm.state.value.ledgerEntries.size)

        // The outlet strip (loaded without visiting the POS tab) filters by one or more outlets.
        tap(library)
        // Library alone: 10 × 5 = 50.
        waitForText("-50")
        tap(grocery)
        // Adding grocery selects both outlets, which brings the total back to 250.
        waitForText("-250")
        assertEquals(setOf("201", "204"), vm.state.value.ledgerPos)
        tap(library)
        // Tapping library again deselects it, leaving grocery's 20 × 10 = 200.
        waitForText("-200")
        tap("كل النقاط")
        waitForText("-250")
        // The all-outlets chip clears the filter set.
        assertEquals(emptySet<String>(), vm.state.value.ledgerPos)
        // Back on the cached first ledger, paging goes on from its own cursor.
        list().performScrollToIndex(27)
        // Index 27 lies beyond the first page's rows and loads the next page; the count must reach
        // exactly 30, so nothing is repeated or lost.
        until { vm.state.value.ledgerEntries.size == 30 }

        // Opening a collection entry shows its receipt, with outlet and amount fields.
        app.onAllNodesWithText("تحصيل من نقطة بيع")[0].performClick()
        waitForText("نقطة البيع")
        waitForText("المبلغ")
    }

    @Test fun linkedOutletsShowTheirCountAndRowsAndOneOpens() {
        signedIn()
        // Both requests are accepted at once, so the screen should count two linked outlets.
        runBlocking { repo.requestPos(id, "201"); repo.requestPos(id, "204") }
        openTab(OwnerTab.Pos)
        waitForText("2 نقطة بيع مرتبطة بهذه الشبكة")
        waitForText("صنعاء · شارع هائل")
        waitForText("تعز · شارع جمال")
        tap(grocery)
        waitForText("المستحق على نقطة البيع")
        // The address sits further down the detail pane, so the pane is scrolled to it.
        scrollTo("شارع هائل")
        assertEquals("201", vm.state.value.posDetail?.id)
        // System back through the dispatcher closes the detail pane and clears posDetail.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("2 نقطة بيع مرتبطة بهذه الشبكة")
        assertEquals(null, vm.state.value.posDetail)
    }

    @Test fun searchOutletsByTextAndCityAndRequestALink() {
        signedIn()
        openTab(OwnerTab.Pos)
        waitForText("لا نقاط بيع بعد")
        tap("إضافة نقطة بيع")
        waitForText("كل المدن")

        // onNode fails unless exactly one editable field exists, so this finds the search box.
        app.onNode(hasSetTextAction()).performTextReplacement("النور")
        // Waiting for the grocery outlet to drop out shows the search has applied before tapping a
        // result.
        until { app.onAllNodesWithText(grocery).fetchSemanticsNodes().isEmpty() }
        tap("مركز النور للاتصالات")
        // Outlet 202 only leaves its request pending, so the row reports a waiting state.
        waitForText("طلب الربط بانتظار الموافقة")

        // Clearing the text and then choosing a city narrows the list by city alone.
        app.onNode(hasSetTextAction()).performTextReplacement("")
        tap("تعز")
        until { app.onAllNodesWithText(grocery).fetchSemanticsNodes().isEmpty() }
        tap(library)
        waitForText("مرتبطة بالشبكة")
        // An empty text and an empty city list all five seeded outlets, each with its link status
        // for this network.
        val held = runBlocking { repo.searchPos(id, "", "").outlets.associate { it.id to it.link_status } }
        assertEquals(mapOf("201" to null, "202" to "pending", "203" to null, "204" to "linked", "205" to null), held)

        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // Only 204 counts as linked; the pending 202 is not counted.
        waitForText("1 نقطة بيع مرتبطة بهذه الشبكة")
    }

    @Test fun outletDetailDialsItsPhoneAndPagesItsActivityByDay() {
        signedIn()
        val later = runBlocking {
            repo.requestPos(id, "201")
            repeat(20) { repo.addCollection(id, "201", "10") }
            // One day on the server clock splits outlet 201's 30 entries over two days.
            backend.server.advance(86_400)
            repeat(10) { repo.addCollection(id, "201", "5") }
            repo.posActivity(id, "201", null, 1).entries.single().created_at
        }
        openTab(OwnerTab.Pos)
        tap(grocery)
        // 20 × 10 + 10 × 5 = 250 owed by this outlet.
        waitForText("-250 ريال")
        listOf("شارع هائل", "صنعاء", "771234501").forEach(::scrollTo)
        tap("اتصال")
        // The call button starts a dial intent whose tel: URI carries the outlet's phone number.
        val dial = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:771234501", dial.action to dial.dataString)

        scrollTo("سجل الحركات")
        tap("سجل الحركات")
        waitForText(OwnerTime.dayLabel(later))
        // The first activity page holds 25 of the 30 entries.
        assertEquals(25, vm.state.value.posActivity.size)
        list().performScrollToNode(hasText("اليوم"))
        list().performScrollToIndex(26)
        // Scrolling past the loaded page fetches the remaining 5.
        until { vm.state.value.posActivity.size == 30 }
    }

    @Test fun recordACleanedCollectionAndEditItFromTheLog() {
        signedIn()
        runBlocking { repo.requestPos(id, "201") }
        openTab(OwnerTab.Pos)
        tap(grocery)
        waitForText("المستحق على نقطة البيع")
        scrollTo("تسجيل تحصيل")
        // Arabic-Indic digits, an Arabic decimal separator and a currency suffix are cleaned to
        // 12.5 in the field.
        app.onNode(hasSetTextAction()).performTextReplacement("١٢٫5 ريال")
        app.onNode(hasSetTextAction()).assertTextContains("12.5")
        list().performScrollToNode(hasText("تسجيل"))
        tap("تسجيل")
        // The server stores the total with two decimals.
        until { detail().collected_total == "12.50" }

        scrollTo("سجل الحركات")
        tap("سجل الحركات")
        waitForText("تحصيل")
        app.onAllNodesWithText("تحصيل")[0].performClick()
        waitForText("تعديل التحصيل")
        // The edit dialog's field is matched by its current value, because the pane's own amount
        // field is editable as well.
        app.onNode(hasSetTextAction() and hasText("12.5", substring = true)).performTextReplacement("20")
        tap("حفظ")
        // A page of 25 must hold exactly one entry, the edited collection, now at 20.00; the
        // detail total follows it.
        until { runBlocking { repo.posActivity(id, "201", null, 25) }.entries.single().amount == "20.00" }
        assertEquals("20.00", detail().collected_total)
    }

    @Test fun aZeroOrEmptyCollectionIsRefused() {
        signedIn()
        runBlocking { repo.requestPos(id, "201") }
        openTab(OwnerTab.Pos)
        tap(grocery)
        waitForText("المستحق على نقطة البيع")
        scrollTo("تسجيل تحصيل")
        // Zero in each of these spellings, including Arabic-Indic, and empty text must all keep
        // the record button disabled.
        listOf("0", "", "0.00", "٠").forEach {
            app.onNode(hasSetTextAction()).performTextReplacement(it)
            app.onNodeWithText("تسجيل").assertIsNotEnabled()
        }
        // No collection reached the server.
        assertEquals("0.00", detail().collected_total)
    }

    @Test fun thePosMarginIsSavedAndShownAgainAfterReopening() {
        signedIn()
        openTab(OwnerTab.Pos)
        waitForText("نسبة نقاط البيع من المبيعات")
        // The field starts at the stored 0, and since nothing differs, save is disabled.
        app.onNode(hasSetTextAction()).assertTextContains("0")
        app.onNodeWithText("حفظ").assertIsNotEnabled()
        // The percent sign is accepted; the server stores 7.5.
        app.onNode(hasSetTextAction()).performTextReplacement("7.5%")
        tap("حفظ")
        until { runBlocking { repo.dashboard(id) }.network.pos_margin_percent == "7.5" }
        // Reloaded from the network: the text is the saved margin again, so there is nothing to save.
        until { vm.state.value.dashboard?.network?.pos_margin_percent == "7.5" }
        app.onNodeWithText("حفظ").assertIsNotEnabled()

        // Going back and reopening rebuilds the tab from the network, so the field must show the
        // saved margin.
        app.runOnUiThread { vm.back() }
        until { vm.state.value.selected == null }
        openTab(OwnerTab.Pos)
        waitForText("نسبة نقاط البيع من المبيعات")
        app.onNode(hasSetTextAction()).assertTextContains("7.5")
        app.onNodeWithText("حفظ").assertIsNotEnabled()
    }

    private fun signedIn() {
        // ownerWithNetwork returns the network's id, which the helpers read from the field.
        id = backend.ownerWithNetwork(repo)
        until { vm.state.value.networksReady }
        // The list loaded on signing in may predate the new network.
        app.runOnUiThread { vm.refresh() }
        // Waiting for the id in the list guarantees openTab can find the network.
        until { vm.state.value.networks.any { it.id == id } }
    }

    /** Opens the network from the networks screen, then the tab from the tab bar. */
    private fun openTab(tab: OwnerTab) {
        // tap waits for the network's label first; the next wait holds until the view model has
        // selected this id.
        tap("شبكة النور")
        until { vm.state.value.selected?.id == id }
        app.onNodeWithTag("tab-${tab.name}").performClick()
    }

    /**
     * Reads outlet 201's detail straight from the repository, bypassing the screen.
     */
    private fun detail() = runBlocking { repo.posDetail(id, "201") }

    /** The pane's vertical list (the ledger's outlet strip scrolls sideways). */
    private fun list() = app.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /**
     * A substring match, because address lines join city and street.
     */
    private fun scrollTo(text: String) = list().performScrollToNode(hasText(text, substring = true))

    private fun tap(text: String) {
        waitForText(text)
        // Taps the first match when a label appears in more than one node.
        app.onAllNodesWithText(text)[0].performClick()
    }

    /**
     * Matches the whole text unless substring is set.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        until { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits with the main thread running, so the view model's coroutines go on. */
    private fun until(condition: () -> Boolean) = app.waitUntil(10_000) { app.waitForIdle(); condition() }
}
