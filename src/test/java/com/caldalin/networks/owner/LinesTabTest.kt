package com.caldalin.networks.owner

import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.graphics.TypefaceCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.caldalin.networks.StubBackend
import com.caldalin.networks.owner.data.OwnerTime
import com.caldalin.networks.owner.ui.LineReportImage
import com.caldalin.networks.owner.ui.clockLabel
import com.caldalin.networks.owner.ui.reportLabel
import java.io.ByteArrayOutputStream
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Lines tab through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LinesTabTest {
    @get:Rule(order = 0) val backend = StubBackend()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val repo get() = ApplicationProvider.getApplicationContext<OwnerApp>().repository
    private val vm get() = ViewModelProvider(app.activity)[OwnerViewModel::class.java]
    private var id = ""

    @Test fun linesPageShowsFeeTrialLinesTimesAndTheLatestReport() {
        signedIn()
        runBlocking { repo.addLine(id, "771234567", "ym4g"); repo.saveLineTimes(id, listOf("21:30"), "21:30") }
        report()
        openLines()
        listOf("1500", "خط مجاني", "771234567", "يمن موبايل 4G · مجاني حتى", "9:30 م", "تقرير الأرصدة", "فوري")
            .forEach { seen(it, substring = true) }
        // The kind logos are resolved against the server address the view model now holds.
        assertTrue(vm.state.value.url.startsWith("http://127.0.0.1:"))
    }

    @Test fun addALineFreeInTheTrialThenProratedOnceItIsOver() {
        signedIn()
        openLines()
        tap("إضافة خط")
        waitForText("الخط مجاني ويعمل فوراً", substring = true)
        app.onNodeWithText("رقم الخط").performTextReplacement("7712")
        app.onNodeWithText("إضافة الخط").assertIsNotEnabled()
        app.onNodeWithText("رقم الخط").performTextReplacement("771234567")
        addAndWaitForTheSheetToClose()
        assertEquals(listOf("771234567" to "ym4g"), lines().map { it.mobile to it.kind })

        backend.server.advance(8 * 86_400L)
        app.runOnUiThread { vm.pullRefresh() }
        waitForText("المستحق", substring = false)
        app.onAllNodesWithText("إضافة خط")[0].performClick()
        waitForText("رسوم بقية الشهر")
        tap("ADSL")
        app.onNodeWithText("رقم الخط").performTextReplacement("733000111")
        addAndWaitForTheSheetToClose()
        assertEquals("adsl", lines().single { it.mobile == "733000111" }.kind)
        app.onNodeWithText("ADSL · موقوف حتى سداد", substring = true).assertExists()
    }

    @Test fun changeALinesNumberAndDeleteItBehindAConfirmation() {
        signedIn()
        runBlocking { repo.addLine(id, "771234567", "ym4g") }
        openLines()
        app.onNodeWithContentDescription("تغيير الرقم").performClick()
        app.onNodeWithText("الرقم الجديد").performTextReplacement("771234500")
        tap("حفظ الرقم")
        // The sheet's own field shows the typed number: wait for the sheet to close on the server's answer.
        waitUntilGone("تغيير رقم الخط")
        assertEquals(listOf("771234500"), lines().map { it.mobile })

        app.onNodeWithContentDescription("حذف الخط").performClick()
        tap("إلغاء")
        app.onNodeWithContentDescription("حذف الخط").performClick()
        tap("حذف")
        waitForText("لا خطوط بعد")
        assertTrue(lines().isEmpty())
    }

    @Test fun reportTimesAddRemoveChooseTheBaselineAndADuplicateIsRefused() {
        signedIn()
        runBlocking { repo.saveLineTimes(id, listOf("03:17", "15:43"), "03:17") }
        openLines()
        show("3:17 ص")
        app.onNodeWithText("3:17 ص").assertIsSelected()
        tap("3:43 م")
        app.waitUntil(10_000) { app.waitForIdle(); page().baseline == "15:43" }
        app.onNodeWithContentDescription("حذف 3:43 م").performScrollTo().performClick()
        app.waitUntil(10_000) { app.waitForIdle(); page().times == listOf("03:17") }
        assertEquals("03:17", page().baseline)

        // The sheet starts at the current minute in Aden; keep clear of a minute's end.
        while (ZonedDateTime.now(OwnerTime.zone).second > 50) Thread.sleep(500)
        val now = ZonedDateTime.now(OwnerTime.zone)
        val time = "%02d:%02d".format(now.hour, now.minute)
        tap("+ إضافة وقت")
        tap("إضافة ${clockLabel(time)}")
        app.waitUntil(10_000) { app.waitForIdle(); time in page().times }
        tap("+ إضافة وقت")
        waitForText("هذا الوقت مضاف مسبقاً.")
        app.onNodeWithText("إضافة ${clockLabel(time)}").assertIsNotEnabled()
    }

    @Test fun anInstantReportIsFollowedUntilDoneAndAFailureShowsItsError() {
        signedIn()
        openLines()
        // With no line the server refuses to make a report; the error shows above the list scrolled to its end.
        show("لا تقارير في هذه الفترة")
        tap("إنشاء تقرير الآن")
        waitForText("تعذر إنشاء التقرير")
        app.onNodeWithText("تعذر إنشاء التقرير").assertIsDisplayed()

        runBlocking { repo.addLine(id, "771234567", "ym4g") }
        app.runOnUiThread { vm.pullRefresh() }
        waitForText("771234567")
        tap("إنشاء تقرير الآن")
        waitForText("جارٍ إنشاء التقرير…")
        backend.server.advance(2)
        seen("تقرير الأرصدة")
        app.onNodeWithText("إنشاء تقرير الآن").assertIsEnabled()
        assertEquals(1, page().reports.size)
    }

    @Test fun pastReportsByDateOpenOneAndOneThatFailsToOpenSaysSo() {
        signedIn()
        // Enough lines that a report's image is taller than the screen.
        runBlocking { (10..21).forEach { repo.addLine(id, "7712345$it", "ym4g") } }
        val first = report()
        backend.server.advance(2 * 86_400L)
        val second = report()
        backend.server.advance(120)
        val latest = report()
        openLines()
        seen(OwnerTime.formatIso(latest.generated_at))

        // The picker opens on the latest report's day; that day offers only its two reports.
        tap("تحديد تاريخ")
        tap("تم")
        seen(OwnerTime.shortDate(OwnerTime.adenDate(latest.generated_at)!!))
        app.onNodeWithText(reportLabel(first.generated_at)).assertDoesNotExist()
        tap(reportLabel(second.generated_at))
        // Opened with the list above its end, the list stays where it was.
        app.waitUntil(10_000) { app.waitForIdle(); vm.state.value.lineReport?.id == second.id }
        app.onNodeWithText(reportLabel(second.generated_at)).assertIsDisplayed()
        seen(OwnerTime.formatIso(second.generated_at))

        tap(OwnerTime.shortDate(OwnerTime.adenDate(latest.generated_at)!!))
        tap("كل التقارير")
        backend.server.stop()
        tap(reportLabel(first.generated_at))
        seen("تعذر فتح التقرير")
    }

    @Test fun aReportIsRenderedAsAnImageAndSavedToTheGallery() {
        signedIn()
        runBlocking { repo.addLine(id, "771234567", "ym4g") }
        val summary = report()
        openLines()
        // Typefaces cached by an earlier test belong to its finished Robolectric environment.
        TypefaceCompat.clearCache()
        // One line: margins, title, header, one row, totals and gaps (SCALE 3), no info lines.
        val bitmap = LineReportImage.render(app.activity, runBlocking { repo.lineReport(id, summary.id) })
        assertEquals(84 + 192 + 138 + 138 + 138 + 36 + 48 + 84, bitmap.height)
        assertTrue(bitmap.width > 169)

        // The button waits for the image, which renders off the main thread.
        seen("حفظ في المعرض")
        app.waitUntil(10_000) { runCatching { app.onNodeWithText("حفظ في المعرض").assertIsEnabled() }.isSuccess }
        val written = ByteArrayOutputStream()
        shadowOf(app.activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)
        tap("حفظ في المعرض")
        waitForText("حُفظت الصورة في المعرض")
        val saved = shadowOf(app.activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertTrue(saved.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("line-balances-"))
        assertEquals(0, shadowOf(app.activity.contentResolver).updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        // The entry holds a PNG.
        assertEquals("PNG", String(written.toByteArray().copyOfRange(1, 4)))
    }

    private fun addAndWaitForTheSheetToClose() {
        tap("إضافة الخط")
        waitUntilGone("اختر نوع الخط وأدخل رقمه.")
    }

    private fun waitUntilGone(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun signedIn() {
        id = backend.ownerWithNetwork(repo)
        // The view model's first networks load may land after the new network's; load them again.
        app.waitUntil(10_000) { app.waitForIdle(); vm.state.value.networksReady }
        runBlocking { repo.refreshNetworks() }
        app.waitUntil(10_000) { app.waitForIdle(); vm.state.value.networks.any { it.id == id } }
    }

    private fun openLines() {
        app.runOnUiThread { vm.open(vm.state.value.networks.first { it.id == id }); vm.selectTab(OwnerTab.Lines) }
        waitForText("رسوم الخط الشهرية")
    }

    /** An instant report made on the server, run to its end. */
    private fun report() = runBlocking {
        repo.generateLineReport(id)
        backend.server.advance(2)
        repo.lines(id).reports.first()
    }

    private fun page() = runBlocking { repo.lines(id) }
    private fun lines() = page().lines

    /** Taps the text itself, found first in the lines list if it is further down. */
    private fun tap(text: String) {
        if (app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) show(text)
        app.onNodeWithText(text, useUnmergedTree = true).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Scrolls the lines list to [text]; texts in sheets and dialogs are left where they are. */
    private fun show(text: String, substring: Boolean = false) =
        runCatching { app.onNodeWithTag("lines").performScrollToNode(hasText(text, substring)) }

    private fun waitForText(text: String, substring: Boolean = false) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a text further down the list, scrolling to it (which may recompose what it passes). */
    private fun seen(text: String, substring: Boolean = false) =
        app.waitUntil(10_000) { show(text, substring).isSuccess }
}
