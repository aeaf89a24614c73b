/*
 * Exercises a network's Stock tab through MainActivity: the balance and stock overview, adding and
 * deleting categories, extracting unsold cards into PDFs, pasting or importing cards, copying a
 * card's message, and a category's POS pricing. openStock seeds categories and cards through the
 * repository, waits for the view model to see the network and opens it. Results are checked on
 * screen, in OwnerViewModel state and by reading the repository's dashboard. PDF output is caught
 * with output streams registered on Robolectric's content resolver and read back with PdfBox.
 */
package com.caldalin.networks.owner

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.caldalin.networks.StubBackend
import com.caldalin.networks.owner.ui.amountOf
import com.caldalin.networks.owner.ui.balanceMoney
import com.caldalin.networks.stock.CategoryStockTake
import com.caldalin.networks.stock.StockPdfCard
import com.caldalin.networks.stock.buildCardsPdf
import com.caldalin.networks.stock.exportAndOpenPdfs
import com.caldalin.networks.stock.stockTypeface
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The Stock tab through MainActivity against the stand-in backend: stock is seeded and read back
 * through the app's repository; PDFs are written by the PdfDocument stand-in (stubs/pdf).
 */
@RunWith(RobolectricTestRunner::class)
class StockTabTest {
    /**
     * Order 0 applies the backend rule before the activity rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val repo get() = ApplicationProvider.getApplicationContext<OwnerApp>().repository
    private val vm get() = ViewModelProvider(app.activity)[OwnerViewModel::class.java]

    @Test fun overviewShowsTheDashboardsBalancesAndStockCounts() {
        // A fourth line is past the free trial, so the platform balance carries its fee.
        val id = openStock("100" to 55, "200" to 7, "300" to 0, "400" to 0) { id ->
            val kind = repo.lines(id).kinds.first().id
            (1..4).forEach { repo.addLine(id, "77712340$it", kind) }
        }
        val dash = runBlocking { repo.dashboard(id) }
        // amountOf parses the dashboard's balance strings; !! fails the test if either cannot be
        // read.
        val platform = amountOf(dash.platform_balance)!!
        val pos = amountOf(dash.pos_balance)!!
        // A non-zero platform balance shows the fourth line's fee was charged.
        assertNotEquals(0, platform.signum())
        // The total is platform plus POS, each formatted with balanceMoney as the screen formats
        // it.
        listOf(
            "رصيدك الحالي", balanceMoney(platform + pos), "عند المنصة", balanceMoney(platform), "عند نقاط البيع",
            balanceMoney(pos), "الكروت المتاحة للبيع", "62", "الفئات", "4", "منخفضة", "1", "نفدت", "2",
        ).forEach { assertTrue(it, app.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) }
    }

    @Test fun addACategoryBySalePriceOnceThePriceIsValid() {
        val id = openStock()
        app.tap("إضافة فئة")
        // The price field is the only editable node and takes focus when the form opens.
        val price = app.onNode(hasSetTextAction())
        price.assertIsFocused()
        app.onNodeWithText("حفظ").assertIsNotEnabled()
        // A zero price keeps save disabled, and 250 enables it.
        price.performTextReplacement("0")
        app.onNodeWithText("حفظ").assertIsNotEnabled()
        price.performTextReplacement("250")
        app.onNodeWithText("حفظ").assertIsEnabled()
        app.tap("حفظ")
        app.waitForText("أُضيفت الفئة")
        app.waitForText("250")
        // The category is stored by its sale price alone.
        assertEquals(listOf("250"), runBlocking { repo.dashboard(id) }.categories.map { it.sale_price })
    }

    @Test fun selectedCategoriesAreDeletedWithoutExtracting() {
        val id = openStock("100" to 3, "200" to 2, "300" to 1)
        // A long press starts selection mode.
        app.onNodeWithText("100").performScrollTo().performTouchInput { longClick() }
        app.tap("تحديد الكل")
        app.waitForText("إلغاء تحديد الكل")
        // Selecting all picks the three categories, and tapping 200 removes it, leaving 100 and
        // 300: 3 + 1 = 4 cards.
        app.tap("200")
        app.tap("حذف المحدد")
        app.onNodeWithText("حذف بدون استخراج").performClick()
        app.waitForText("حُذفت 2 فئة · 4 بطاقة")
        assertEquals(listOf("200"), runBlocking { repo.dashboard(id) }.categories.map { it.sale_price })
        // Deleting without extracting starts no viewer, so no intent is pending.
        assertTrue(shadowOf(app.activity).nextStartedActivity == null)
    }

    /**
     * Through the view model, joined as the pane joins it: the pane's own scope is the Compose
     * test's, which resumes after the export's IO work on the IO thread, where no Toast can be made.
     */
    @Test fun extractingWritesEachCategorysUnsoldCardsToAPdfThenDeletes() {
        val id = openStock("100" to 60, "200" to 2)
        // Both download Uris are registered before extraction, so each PDF's bytes can be read
        // afterwards.
        val files = downloads(2)
        val ids = vm.state.value.dashboard!!.categories.map { it.id }
        app.runOnUiThread {
            // extractThenDelete hands the taken cards to this callback, which launches the export
            // on MainScope on the main thread.
            vm.extractThenDelete(ids) { taken -> MainScope().launch { exportAndOpenPdfs(app.activity, taken, "شبكة النور") } }
        }
        // Each PDF opens its own viewer, so two started intents are waited for.
        val opened = (1..2).map { waitForViewer() }
        // The opened Uris must be exactly the registered download Uris.
        assertEquals(files.keys, opened.map { it.data }.toSet())
        assertTrue(opened.all { it.action == Intent.ACTION_VIEW && it.type == "application/pdf" })
        assertEquals("تم الحفظ في التنزيلات", ShadowToast.getTextOfLatestToast())
        // Extraction ends with every category deleted.
        assertTrue(runBlocking { repo.dashboard(id) }.categories.isEmpty())
        app.waitForText("لا فئات بعد")

        // 51 cards a page, each as "user / pass".
        val (first, second) = files.values.map { pdf(it.toByteArray()) }
        assertEquals(2, first.first)
        assertTrue((1..60).all { first.second.contains("100-u$it / 100-p$it") })
        assertEquals(1, second.first)
        assertTrue(second.second.contains("200-u1 / 200-p1") && second.second.contains("200-u2 / 200-p2"))
    }

    @Test fun aLaterDeletionThatFailsStillHandsOnTheCardsOfTheCategoriesAlreadyDeleted() {
        val id = openStock("100" to 3, "200" to 2)
        // The second category is deleted behind the view model's back, so deleting it during
        // extraction fails.
        val (first, gone) = vm.state.value.dashboard!!.categories.map { it.id }
        runBlocking { repo.deleteCategory(id, gone) }
        var taken: List<CategoryStockTake>? = null
        // taken stays null until the callback runs.
        app.runOnUiThread { vm.extractThenDelete(listOf(first, gone)) { taken = it } }
        app.waitUntil(10_000) { app.waitForIdle(); taken != null }
        // Only the category deleted before the failure is handed on, with its 3 cards, and the
        // failure is reported in state.
        assertEquals(listOf(first), taken!!.map { it.category.id })
        assertEquals(3, taken!!.single().cards.size)
        assertNotEquals(null, vm.state.value.error)
    }

    @Test fun pastedAndPdfCardsAreSavedWithTheirCounts() {
        val id = openStock("100" to 2, "200" to 0)
        val other = runBlocking { repo.dashboard(id) }.categories.first { it.sale_price == "200" }.id
        // x9 is stored in the other category, so pasting it counts as a duplicate.
        runBlocking { repo.uploadCards(id, other, "x9 y9") }
        app.tap("100")
        app.tap("إضافة كروت")
        // Known in this category, twice in the text, known in another category, three fields.
        paste("n1 p1\nn2\n100-u1 zz\nn1 again\nx9 q\na b c")
        app.tap("إضافة الكروت")
        app.waitForText("أُضيف 2 — مكرر 3 — غير صالح 1")
        // A lambda, so each call reads the server again; cards of the other category are left out.
        val cards = { runBlocking { repo.dashboard(id) }.cards.filter { it.category_id != other } }
        assertEquals(
            setOf("100-u1" to "100-p1", "100-u2" to "100-p2", "n1" to "p1", "n2" to "n2"),
            cards().map { it.username to it.password }.toSet(),
        )

        // A picked PDF's text fills the paste box; one token a line is its own password.
        val sheet = buildCardsPdf(stockTypeface(app.activity), "", "", listOf(StockPdfCard("n7", "n7"), StockPdfCard("n8", "n8")))
        val picked = Uri.parse("content://picker/cards.pdf")
        // The content resolver serves these PDF bytes for the picked Uri.
        shadowOf(app.activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(sheet))
        app.tap("إضافة كروت")
        app.tap("من ملف PDF / رقم القروب / النص في الأسفل")
        // The tap launches an open-document request, whose result is then delivered by hand with
        // the picked Uri.
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        app.runOnUiThread { shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked)) }
        // Waits until the paste box holds the PDF's text.
        app.waitUntil(10_000) { app.onAllNodes(hasSetTextAction() and hasText("n8", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        app.tap("إضافة الكروت")
        // Both cards are new, so nothing counts as a duplicate or invalid.
        app.waitForText("أُضيف 2 — مكرر 0 — غير صالح 0")
        assertTrue(cards().map { it.username }.containsAll(listOf("n7", "n8")))
    }

    @Test fun tappingACardCopiesItsSmsTextAndMarksOnlyTheLastCopied() {
        openStock("100" to 2)
        app.tap("100")
        app.waitForText("100-u2")
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        app.onAllNodesWithText("نسخ")[0].performScrollTo().performClick()
        // The copied text joins the network name, the category price, the username and the
        // password.
        assertEquals("كرت شبكة شبكة النور، فئة 100 رقم الكرت: 100-u1 الرمز: 100-p1", clipboard.primaryClip!!.getItemAt(0).text)
        app.onAllNodesWithText("نسخ")[0].performScrollTo().performClick()
        assertEquals("كرت شبكة شبكة النور، فئة 100 رقم الكرت: 100-u2 الرمز: 100-p2", clipboard.primaryClip!!.getItemAt(0).text)
        // Only the last copied card carries the copied mark; the other still offers copy.
        assertEquals(1, app.onAllNodesWithText("نُسخ").fetchSemanticsNodes().size)
        assertEquals(1, app.onAllNodesWithText("نسخ").fetchSemanticsNodes().size)
    }

    @Test fun aCategorysPosPercentOrPriceIsSavedAndShownAfterReload() {
        val id = openStock("100" to 1)
        app.tap("100")
        // A new category follows the network margin, shown as 0%.
        app.waitForText("الحالي: هامش الشبكة 0%")
        fun category() = runBlocking { repo.dashboard(id) }.categories.single()

        app.tap("نسبة")
        // The percent field is matched by its label text.
        app.onNode(hasSetTextAction() and hasText("النسبة", substring = true)).performTextReplacement("12.5")
        app.tap("حفظ")
        app.waitForText("الحالي: نسبة 12.5%")
        // Saving a percent leaves the fixed price null, and saving a price below clears the
        // percent.
        assertEquals("12.5" to null, category().let { it.pos_margin_percent to it.pos_purchase_price })

        app.tap("سعر ثابت")
        app.onNode(hasSetTextAction() and hasText("سعر الشراء لنقطة البيع", substring = true)).performTextReplacement("90")
        app.tap("حفظ")
        app.waitForText("الحالي: سعر ثابت 90 ريال")
        assertEquals(null to "90", category().let { it.pos_margin_percent to it.pos_purchase_price })
    }

    /**
     * Signs up with a network whose categories have these prices and card counts ("<price>-u<n>
     * <price>-p<n>"), runs [setup] on it, and opens its Stock tab; returns the network's id.
     */
    private fun openStock(vararg stock: Pair<String, Int>, setup: suspend (String) -> Unit = {}): String {
        // ownerWithNetwork signs up an owner and returns the network id.
        val id = backend.ownerWithNetwork(repo)
        runBlocking {
            stock.forEach { (price, count) ->
                val category = repo.addCategory(id, price)
                // Cards go one per line, username and password split by a space; a count of 0
                // leaves the category empty.
                if (count > 0) repo.uploadCards(id, category.id, (1..count).joinToString("\n") { "$price-u$it $price-p$it" })
            }
            setup(id)
        }
        // The view model's first load of the list may end after the network was made.
        app.waitUntil(10_000) { app.waitForIdle(); vm.state.value.networksReady }
        // Reloading after that first load makes sure the seeded network is listed.
        runBlocking { repo.refreshNetworks() }
        app.waitUntil(10_000) { app.waitForIdle(); vm.state.value.networks.any { it.id == id } }
        // Opening goes through the view model rather than the list, and the wait below requires
        // the tab shown after opening to be Stock.
        app.runOnUiThread { vm.open(vm.state.value.networks.first { it.id == id }) }
        // An empty network shows the no-categories text instead of the availability heading.
        app.waitForText(if (stock.isEmpty()) "لا فئات بعد" else "الكروت المتاحة للبيع")
        return id
    }

    /** Captures the next [count] files saved to Downloads, by the Uris they get. */
    private fun downloads(count: Int): Map<Uri, ByteArrayOutputStream> = (1..count).associate {
        // These Uris must match the ones the export writes to, which the check on the opened
        // intents' data confirms.
        val uri = Uri.parse("content://media/external/downloads/$it")
        val out = ByteArrayOutputStream()
        shadowOf(app.activity.contentResolver).registerOutputStream(uri, out)
        uri to out
    }

    /** Page count and text of a PDF. */
    private fun pdf(bytes: ByteArray): Pair<Int, String> {
        // PdfBox needs its resources set up with a context before loading a document.
        PDFBoxResourceLoader.init(app.activity)
        return PDDocument.load(bytes).use { it.numberOfPages to PDFTextStripper().getText(it) }
    }

    private fun waitForViewer(): Intent {
        var next: Intent? = null
        // nextStartedActivity returns null until an activity has been started, and each call
        // consumes one intent.
        app.waitUntil(10_000) { app.waitForIdle(); next = shadowOf(app.activity).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * The paste box is matched by its placeholder text.
     */
    private fun paste(text: String) = app.onNode(hasSetTextAction() and hasText("ألصق نص الكروت هنا", substring = true)).performTextReplacement(text)
}
