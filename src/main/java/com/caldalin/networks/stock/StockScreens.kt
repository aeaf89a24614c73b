/*
 * Shows the stock tab: a list of stock categories with their unsold card counts, or, once one is
 * tapped, that category's detail view with paste import, per-card sharing and export. Which view
 * is shown, the multi-selection, the add row and the delete dialog are all local Compose state
 * held in StockPane. Adding, importing and deleting are handed to the caller's callbacks, and the
 * categories and cards passed back in drive what is drawn. Back presses unwind the open category
 * first, then the selection, then the add row. When hostedHeader is set, the category title and
 * its close action go to the host through onChrome.
 */
package com.caldalin.networks.stock

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.Cairo
import com.caldalin.networks.core.ui.Cream
import com.caldalin.networks.core.ui.Danger
import com.caldalin.networks.core.ui.ForestDeep
import com.caldalin.networks.core.ui.ForestMid
import com.caldalin.networks.core.ui.Leaf
import com.caldalin.networks.core.ui.Line
import com.caldalin.networks.core.ui.Muted
import com.caldalin.networks.core.ui.Ok
import com.caldalin.networks.core.ui.WarnAmber
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Categories with fewer listed cards than this are flagged as low on stock. */
internal const val LowStock = 50

/**
 * Stock tab. A list of stock categories; categories with fewer than [LowStock]
 * listed cards are flagged. Tap a category to see its cards.
 */
@Composable
fun StockPane(
    title: String,
    subtitle: String,
    categories: List<StockCategory>,
    cards: List<StockCard>,
    networkName: String,
    locked: Boolean,
    lockReason: String,
    importMessage: String?,
    detailMessage: String?,
    onAdd: (String, String) -> Unit,
    onDeleteMany: (List<String>) -> Unit,
    onExtractThenDelete: (List<String>, (List<CategoryStockTake>) -> Unit) -> Unit,
    onImport: (String, String) -> Unit,
    onClearImport: () -> Unit,
    hostedHeader: Boolean = false,
    onChrome: (String?, (() -> Unit)?) -> Unit = { _, _ -> },
    headerExtra: @Composable () -> Unit = {},
    categoryExtra: @Composable (StockCategory) -> Unit = {},
) {
    // Kept for the share and export helpers, which are given an Android context.
    val context = LocalContext.current
    // Exports run as coroutines in this scope, so they are cancelled if the pane leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Only the id of the open category is stored, not the object. Each recomposition looks it up
    // again, so the detail view sees updated data, and it falls back to the list if the category
    // disappears.
    var openId by remember { mutableStateOf<String?>(null) }
    // Ids of the categories picked for bulk delete. A non-empty set switches taps from opening a
    // category to toggling it.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var addOpen by remember { mutableStateOf(false) }
    var newAmount by remember { mutableStateOf("") }
    var paste by remember { mutableStateOf("") }
    var pasteOpen by remember { mutableStateOf(false) }
    // The id of the last card that was shared, which CategoryDetail receives.
    var editingId by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    val open = categories.firstOrNull { it.id == openId }
    val selectionActive = selected.isNotEmpty()

    // When hosted, the surrounding screen draws the header for the open category.
    LaunchedEffect(open?.id, hostedHeader) {
        // When the pane draws its own header there is nothing to send to the host.
        if (!hostedHeader) return@LaunchedEffect
        if (open != null) {
            // The close action given to the host does the same reset as the back handler and the
            // detail view's close callback.
            onChrome("فئة " + categoryLabel(open)) {
                openId = null
                pasteOpen = false
                paste = ""
                onClearImport()
            }
        } else {
            onChrome(null, null)
        }
    }

    // The three enabled conditions never overlap, so exactly one back action runs: close the open
    // category, else clear the selection, else close the add row.
    BackHandler(enabled = open != null) {
        openId = null
        pasteOpen = false
        paste = ""
        onClearImport()
    }
    BackHandler(enabled = open == null && selectionActive) {
        selected = emptySet()
    }
    BackHandler(enabled = open == null && !selectionActive && addOpen) {
        addOpen = false
        newAmount = ""
    }

    // The detail view replaces the whole list. The early return also keeps the list and the delete
    // dialog from drawing while a category is open, but the back handlers above stay registered.
    if (open != null) {
        CategoryDetail(
            open,
            unsoldCards(cards, open.id).sortedBy { it.createdAt },
            locked,
            lockReason,
            detailMessage,
            paste,
            pasteOpen,
            editingId,
            {
                openId = null
                pasteOpen = false
                paste = ""
                onClearImport()
            },
            { paste = it },
            { pasteOpen = !pasteOpen },
            {
                // The paste text and paste box are cleared as soon as the import is handed off,
                // whatever the outcome.
                onImport(open.id, paste)
                paste = ""
                pasteOpen = false
            },
            { card ->
                copyCard(context, networkName, categoryLabel(open), card)
                editingId = card.id
            },
            {
                // Exports every unsold card of the open category as a single take.
                scope.launch {
                    exportAndOpenPdfs(context, listOf(CategoryStockTake(open, unsoldCards(cards, open.id))), networkName)
                }
            },
            !hostedHeader,
        ) { categoryExtra(open) }
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)
    ) {
        // The title and subtitle appear only when no host draws the header.
        if (!hostedHeader) {
            Text(text = title, color = Cream, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(text = subtitle, color = Muted, fontSize = 13.sp)
        }
        headerExtra()
        // While locked, a banner shows the reason, and the add row and the bulk-selection bar are
        // hidden.
        if (locked) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "إدخال كروت جديدة مقفول: " + lockReason,
                color = Danger,
                fontSize = 13.sp
            )
        }
        Spacer(Modifier.height(12.dp))
        if (!locked) {
            AddCategoryRow(
                addOpen,
                newAmount,
                { newAmount = sanitizeAmountInput(it) },
                { addOpen = true },
                {
                    addOpen = false
                    newAmount = ""
                },
                {
                    onAdd("", newAmount)
                    newAmount = ""
                    addOpen = false
                },
            )
        }
        if (importMessage != null) {
            Spacer(Modifier.height(6.dp))
            Text(text = importMessage, color = Ok, fontSize = 12.sp)
        }
        if (selectionActive && !locked) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Select-all toggles on whether every category is already picked. With 3
                // categories and 2 selected, it selects all 3. Pressed again, it clears them.
                TextButton(onClick = {
                    selected =
                        if (selected.size == categories.size) emptySet()
                        else categories.mapTo(mutableSetOf()) { it.id }
                }) {
                    Text(
                        text = if (selected.size == categories.size) "إلغاء تحديد الكل" else "تحديد الكل",
                        color = Leaf
                    )
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { confirmDelete = true }) {
                    Text(text = "حذف المحدد", color = Danger)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        if (categories.isEmpty()) {
            Text(
                text = "لا فئات بعد",
                modifier = Modifier.padding(top = 24.dp),
                color = Muted
            )
        } else {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "الفئة", modifier = Modifier.weight(1f), color = Muted, fontSize = 12.sp)
                Text(text = "عدد الكروت", color = Muted, fontSize = 12.sp)
            }
            for (category in categories) {
                // The count is the number of unsold cards. With LowStock at 50, a count of 49 is
                // flagged and 50 is not.
                val count = listedCount(cards, category)
                Spacer(Modifier.height(6.dp))
                CategoryStockRow(
                    categoryLabel(category),
                    count,
                    count < LowStock,
                    category.id in selected,
                    selectionActive,
                    {
                        // The first callback is a tap and the second a long press. A long press
                        // starts or extends the selection only when not locked.
                        if (selectionActive) {
                            selected = if (category.id in selected) selected - category.id else selected + category.id
                        } else {
                            openId = category.id
                        }
                    },
                    {
                        if (!locked) selected = selected + category.id
                    },
                )
            }
        }
    }

    // The ids are captured when the dialog is drawn, and they are the ones the chosen action
    // receives.
    if (confirmDelete) {
        val ids = selected.toList()
        // The warning totals the unsold cards across all selected categories. Picking categories
        // with 3 and 5 unsold cards shows 8.
        val leftover = ids.sumOf { unsoldCards(cards, it).size }
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    onExtractThenDelete(ids) { taken ->
                        selected = emptySet()
                        // The dialog stays open until onExtractThenDelete calls back with the
                        // takes. Only then are the selection and dialog cleared and the export
                        // launched with those takes.
                        confirmDelete = false
                        scope.launch { exportAndOpenPdfs(context, taken, networkName) }
                    }
                }) {
                    Text(text = "استخراج ثم حذف")
                }
            },
            dismissButton = {
                Row {
                    // Deletes without exporting, and clears the selection and dialog immediately.
                    TextButton(onClick = {
                        onDeleteMany(ids)
                        selected = emptySet()
                        confirmDelete = false
                    }) {
                        Text(text = "حذف بدون استخراج", color = Danger)
                    }
                    // Cancel closes the dialog but keeps the selection.
                    TextButton(onClick = { confirmDelete = false }) {
                        Text(text = "إلغاء")
                    }
                }
            },
            title = { Text(text = "حذف الفئات") },
            text = {
                Text(
                    if (ids.size == 1)
                        "هناك " + leftover + " كروت غير مباعة في هذه الفئة. هل تريد استخراجها في PDF قبل الحذف؟"
                    else
                        "هناك " + leftover + " كروت غير مباعة في الفئات المحددة. هل تريد استخراجها في PDF قبل الحذف؟"
                )
            },
            containerColor = ForestMid,
            titleContentColor = Cream,
            textContentColor = Cream,
        )
    }
}

/*
 * Builds PDF exports of stock cards grouped by category and opens them. Each category's cards that
 * are not sold become one PDF, labelled by its parsed price or by its name. Categories with no
 * such cards are skipped. A toast confirms the save, then each file is opened.
 */

/**
 * Any status other than "sold" counts, so this is looser than the "available" check below.
 * It scans the whole card list on every call, and it is called once per row, for the detail list
 * and for the delete total.
 */
private fun unsoldCards(cards: List<StockCard>, categoryId: String) = cards.filter { it.categoryId == categoryId && it.status != "sold" }

/**
 * A non-null availableCount wins; only without it are matching cards counted.
 */
private fun listedCount(cards: List<StockCard>, category: StockCategory) = category.availableCount ?: cards.count { it.categoryId == category.id && it.status == "available" }

fun categoryLabel(category: StockCategory) = parseAmount(category.price)?.let(::formatAmount) ?: category.name

/**
 * With an empty category, the result can be shorter than categories.
 */
fun exportPdfs(context: Context, networkName: String, cards: List<StockCard>, categories: List<StockCategory>) = categories.mapNotNull { category -> unsoldCards(cards, category.id).takeIf(List<StockCard>::isNotEmpty)?.let { exportCategoryPdf(context, networkName, categoryLabel(category), it) } }

fun openExports(context: Context, exports: List<StockPdfExport>) {
    // An empty list shows no toast.
    if (exports.isEmpty()) return
    Toast.makeText(context, "تم الحفظ في التنزيلات", Toast.LENGTH_LONG).show()
    exports.forEach { openExportedPdf(context, it.uri) }
}

// Exports the category's unsold cards off the main thread, then opens the resulting PDFs.
private fun exportCategoryAndOpen(
    scope: CoroutineScope,
    context: Context,
    networkName: String,
    cards: List<StockCard>,
    category: StockCategory,
) {
    scope.launch {
        try {
            // Only the export runs on IO; opening resumes in the scope's own context.
            val exports = withContext(Dispatchers.IO) { exportPdfs(context, networkName, cards, listOf(category)) }
            openExports(context, exports)
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception has no message.
            Toast.makeText(context, e.message ?: "تعذر استخراج PDF", Toast.LENGTH_LONG).show()
        }
    }
}

/*
 * Renders one row that switches between an add-category button and a numeric price input with a
 * save button. The caller owns both the adding flag and the price text, and this row only reports
 * changes through the callbacks. Focus and keyboard state is tracked locally so that a blank input
 * closes itself through onClose when it loses focus or when its keyboard is dismissed.
 */

/**
 * The opt-in is needed to read WindowInsets.isImeVisible.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddCategoryRow(
    adding: Boolean,
    price: String,
    onPriceChange: (String) -> Unit,
    onAddCategory: () -> Unit,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // Remembered so that the same requester is attached to the text field and used by the first
    // effect across recompositions.
    val priceFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Reading this here makes the second effect restart whenever the keyboard appears or
    // disappears.
    val imeVisible = WindowInsets.isImeVisible
    // This records that the keyboard has been shown. Without it, the second effect would run while
    // adding is already true but before the keyboard appears, see a blank price with no keyboard,
    // and close at once.
    var imeWasVisible by remember { mutableStateOf(false) }
    // onFocusChanged can report an unfocused state before the focus request lands, so blur only
    // counts after the field has actually been focused.
    var hadFocus by remember { mutableStateOf(false) }
    // Focus the price input and show the keyboard when adding starts; reset tracking when it ends.
    LaunchedEffect(adding) {
        // If no keyboard controller is available, the field is still focused but no keyboard is
        // requested.
        if (adding) { priceFocus.requestFocus(); keyboardController?.show() }
        else { imeWasVisible = false; hadFocus = false }
    }
    // Close the empty input once the keyboard that was shown gets dismissed.
    LaunchedEffect(adding, imeVisible, price) {
        // For example, the keyboard opens and the flag latches to true. If the user dismisses it
        // with an empty price, imeVisible becomes false and onClose runs. With price "50", the row
        // stays open.
        if (adding && imeVisible) imeWasVisible = true
        if (adding && imeWasVisible && !imeVisible && price.isBlank()) onClose()
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (adding) {
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, Line, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    BasicTextField(
                        value = price,
                        onValueChange = onPriceChange,
                        modifier = Modifier.weight(1f).focusRequester(priceFocus).onFocusChanged {
                            // Losing focus with a non-blank price keeps the input open, so typed
                            // text is not discarded.
                            if (it.isFocused) hadFocus = true
                            else if (hadFocus && price.isBlank()) onClose()
                        },
                        singleLine = true,
                        textStyle = TextStyle(color = Cream, fontSize = 16.sp, fontFamily = Cairo),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        cursorBrush = SolidColor(Cream),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder appears only while the price is empty, and the
                                // inner field is drawn over it.
                                if (price.isEmpty()) Text("الفئة", color = Muted, fontSize = 15.sp)
                                inner()
                            }
                        },
                    )
                    // A fixed unit label sits after the field and does not change with the input.
                    Text("ريال", color = Muted, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
        // The same button starts adding in one mode and saves in the other, so both actions share
        // one position in the row.
        Button(
            onClick = {
                if (adding) onSave()
                else onAddCategory()
            },
            // Saving is only possible when the typed price is valid.
            enabled = !adding || parseAmount(price) != null,
            colors = ButtonDefaults.buttonColors(containerColor = Leaf, contentColor = Color.White),
        ) {
            // The label follows the adding flag, just as the click handler does.
            Text(if (adding) "حفظ" else "إضافة فئة")
        }
    }
}

// ── Stock ───────────────────────────────────────────────────────────────────

// ── Small themed components ─────────────────────────────────────────────────

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CategoryStockRow(
    label: String,
    count: Int,
    lowStock: Boolean,
    selected: Boolean,
    showDot: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    // The single shape is used by both clip and border, so the fill and the outline follow the
    // same 12dp corners; because clip comes first, everything drawn after it, including the click
    // ripple, stays inside the rounded bounds.
    val shape = RoundedCornerShape(12.dp)
    // Selection changes both the fill (ForestMid at 0.95 alpha instead of opaque) and the outline
    // (Leaf instead of Line); when onLongClick is null, only taps are handled.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) ForestMid.copy(alpha = 0.95f) else ForestMid)
            .border(1.dp, if (selected) Leaf else Line, shape)
            // combinedClickable handles both taps and long-press on the
            // same element.
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With showDot false, the dot and its 10dp spacer are both left out, so the label starts
        // right after the 12dp padding.
        if (showDot) {
            // Selection indicator: filled Leaf dot when selected, otherwise
            // a ForestDeep dot with a Line border.
            Box(
                Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(if (selected) Leaf else ForestDeep)
                    .border(1.dp, if (selected) Leaf else Line, CircleShape),
            )
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives the label all the width left after the fixed-size items, which pushes
        // the low-stock tag and the count to the row's far edge.
        Text(
            label,
            Modifier.weight(1f),
            color = Cream,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The lowStock flag alone drives both the amber tag and the amber count below; the count's
        // value never decides this.
        if (lowStock) {
            // The tag is a fixed literal in smaller 11sp type than the count.
            Text(
                "منخفض",
                color = WarnAmber,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // This 8dp gap exists only when the tag is shown, keeping it apart from the count.
            Spacer(Modifier.width(8.dp))
        }
        // The count is printed with plain toString, with no grouping, so 1200 shows as "1200" and
        // -3 as "-3".
        Text(
            count.toString(),
            color = if (lowStock) WarnAmber else Muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/*
 * Defines the stock category detail screen, a stateless composable that draws whatever state the
 * caller passes in and reports every user action back through callbacks. Cards can be added by
 * typing or pasting into a text field, or by picking a PDF or plain-text file. The file picker's
 * result is read in a coroutine and turned into text. That text goes through the same onPaste
 * callback as typed edits, so the caller holds one paste buffer for both routes.
 */

/** Reads a picked card file as text, off the main thread. */
internal suspend fun readCardFile(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    // PDFBox reads its glyph and font resources from the app's assets once this has run.
    PDFBoxResourceLoader.init(context.applicationContext)
    // If the resolver gives no stream, the text is empty.
    val bytes = context.contentResolver.openInputStream(uri)?.use { input -> input.readBytes() } ?: return@withContext ""
    val name = uri.lastPathSegment.orEmpty()
    // A file counts as a PDF if its last path segment ends in .pdf, ignoring case,
    // or if the resolver reports the application/pdf MIME type. Content URIs often
    // lack a usable extension, which is why the MIME check is needed as well.
    val isPdf = name.endsWith(".pdf", true) || context.contentResolver.getType(uri) == "application/pdf"
    // PDFs go through PDFBox text extraction, and the document is closed by use.
    // Any other file is decoded as UTF-8.
    if (isPdf) PDDocument.load(bytes).use { pdf -> PDFTextStripper().getText(pdf) } else bytes.toString(Charsets.UTF_8)
}

// This part of the file holds the CategoryDetail composable: the header with the
// category price and card count, the add and paste controls, and the list of cards.
@Composable
private fun CategoryDetail(
    category: StockCategory,
    list: List<StockCard>,
    locked: Boolean,
    lockReason: String,
    message: String?,
    pasteText: String,
    pasteOpen: Boolean,
    selectedCardId: String?,
    onEdit: () -> Unit,
    onPaste: (String) -> Unit,
    onToggleInput: () -> Unit,
    onImport: () -> Unit,
    onCardClick: (StockCard) -> Unit,
    onExport: () -> Unit,
    showActions: Boolean = true,
    header: @Composable () -> Unit = {}
) {
    // When parseAmount returns null for the price, the title falls back to the category name
    // instead of a formatted amount.
    val amount = parseAmount(category.price)
    val priceLabel = amount?.let { formatAmount(it) } ?: category.name
    val scroll = rememberScrollState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // OpenDocument hands back a null uri when the user cancels the picker, so nothing happens in
    // that case.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            scope.launch {
                try {
                    val extracted = readCardFile(context, it)
                    // The extracted text replaces the whole paste buffer, so anything typed before
                    // is discarded.
                    onPaste(extracted)
                } catch (error: Exception) {
                    // Read or parse failures are not thrown. The error text is written into the
                    // paste buffer through onPaste, so it shows in the text field.
                    onPaste("خطأ في قراءة الملف: ${error.message ?: "غير معروف"}")
                }
            }
        }
    }
    // Padding comes after verticalScroll, so the 20dp inset scrolls along with the content instead
    // of staying fixed.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // With showActions false, the edit button, title and card count are hidden, but the
        // caller's header slot still renders.
        if (showActions) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onEdit) { Icon(imageVector = Icons.Filled.Edit, contentDescription = "Edit", tint = MaterialTheme.colorScheme.onSurface) }
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "فئة $priceLabel ريال", color = Cream, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(text = "${list.size} كرت", color = Muted, fontSize = 13.sp)
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
        }
        header()
        Spacer(modifier = Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only the toggle is disabled while locked. The submit button next to it stays
                    // enabled.
                    Button(onClick = onToggleInput, modifier = Modifier.weight(1f), enabled = !locked, colors = ButtonDefaults.buttonColors(containerColor = Leaf, contentColor = Color.White)) {
                        Text(text = if (pasteOpen) "إغلاق الإدخال" else "إضافة كروت", fontSize = 13.sp)
                    }
                    Button(onClick = onExport, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Leaf, contentColor = Color.White)) {
                        Icon(imageVector = Icons.Filled.PictureAsPdf, contentDescription = "تصدير PDF", modifier = Modifier.size(18.dp))
                    }
                }
                if (locked) Text(text = "إدخال كروت جديدة مقفول: $lockReason", color = Danger, fontSize = 13.sp)
                // Locking hides an open input panel without changing pasteOpen, so the panel comes
                // back if the lock is lifted.
                AnimatedVisibility(visible = pasteOpen && !locked, enter = fadeIn(), exit = fadeOut()) {
                    Column(modifier = Modifier.padding(top = 8.dp)) {
                        // The MIME array limits the system picker to PDF and plain-text files,
                        // matching the two decode paths above.
                        Button(onClick = { launcher.launch(arrayOf("application/pdf", "text/plain")) }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Leaf, contentColor = Color.White)) { Text("من ملف PDF / رقم القروب / النص في الأسفل") }
                        Spacer(modifier = Modifier.height(8.dp))
                        // The field is fully controlled: it shows pasteText and sends each edit to
                        // onPaste, so the caller must feed the new value back for typing to show.
                        OutlinedTextField(value = pasteText, onValueChange = onPaste, modifier = Modifier.fillMaxWidth().cardFieldScroller(), textStyle = TextStyle(color = Cream, fontSize = 13.sp, fontFamily = Cairo), label = { Text("ألصق نص الكروت هنا") }, minLines = 5, colors = stockFieldColors())
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(onClick = onImport, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Leaf, contentColor = Color.White)) { Text("إضافة الكروت") }
                    }
                }
                // The message is shown whenever it is non-null, including an empty string.
                if (message != null) { Spacer(modifier = Modifier.height(6.dp)); Text(text = message, color = Ok, fontSize = 12.sp) }
                Spacer(modifier = Modifier.height(10.dp))
                // Every card is composed at once inside the scrolling column, each preceded by a
                // 6dp spacer. A row is marked as copied when its id equals selectedCardId, and a
                // null selection marks none.
                if (list.isEmpty()) { Text(text = "لا كروت في هذه الفئة", color = Muted, modifier = Modifier.padding(top = 24.dp)) } else list.forEach { card -> Spacer(modifier = Modifier.height(6.dp)); StockCardRow(card = card, copied = selectedCardId == card.id, onClick = { onCardClick(card) }) }
            }
}

/*
 * Renders one stock card as a rounded row showing its username, its password when it differs, and
 * its status, with a copy button whose label follows a caller-supplied copied flag.
 */

@Composable
private fun StockCardRow(card: StockCard, copied: Boolean, onClick: () -> Unit) {
    // Only the exact status "reserved" picks the first label; any other value, including an empty
    // or unknown one, shows the second.
    val statusText = if (card.status == "reserved") "محجوز" else "متاح"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(ForestMid)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all width the button leaves, keeping the button at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(card.username, color = Cream, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The password line is only shown when it differs from the username
            if (card.password != card.username) {
                Text(card.password, color = Muted, fontSize = 12.sp)
            }
            // The same "reserved" check colours the status warnAmber; every other status stays
            // muted.
            Text(statusText, color = if (card.status == "reserved") WarnAmber else Muted, fontSize = 11.sp)
        }
        // The row never sets copied itself; the caller must update it after onClick so the label
        // changes.
        TextButton(onClick = onClick) {
            Text(if (copied) "نُسخ" else "نسخ", color = Leaf, fontSize = 13.sp)
        }
    }
}

/*
 * Private UI helpers for this package: a themed outlined text-field color set, a centered muted
 * message for empty content, and a clipboard copy of a card's SMS text built by cardSmsBody from
 * the network name, price letter, username and password.
 */

/**
 * Text and cursor stay cream in both states, labels stay muted, and only the border changes, from
 * line to leaf on focus.
 */
@Composable
private fun stockFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Cream, unfocusedTextColor = Cream,
    focusedBorderColor = Leaf, unfocusedBorderColor = Line,
    cursorColor = Cream, focusedLabelColor = Muted, unfocusedLabelColor = Muted,
)

@Composable
private fun EmptyState(text: String) {
    // fillMaxSize centers the message within whatever space the caller gives it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = Muted, fontSize = 16.sp, textAlign = TextAlign.Center)
    }
}

/** Copies a card's SMS body to the clipboard. */
private fun copyCard(
    context: Context,
    networkName: String,
    categoryName: String,
    card: StockCard,
) {
    // If the clipboard service is unavailable, the copy does nothing.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    // Setting the primary clip replaces whatever was on the clipboard before.
    clipboard.setPrimaryClip(
        ClipData.newPlainText(
            "t4l-card",
            cardSmsBody(networkName, categoryName, card.username, card.password),
        )
    )
}

/*
 * The names the owner screens' pieces use for this pane's rows: a category tile is the category
 * row (flagged low under LowStock), a card row is the card row.
 */

@Composable
internal fun CategoryTile(
    label: String,
    count: Int,
    selecting: Boolean,
    checked: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Box(modifier) { CategoryStockRow(label, count, count < LowStock, checked, selecting, onClick, onLongClick) }
}

@Composable
internal fun CardRow(card: StockCard, copied: Boolean, onCopy: () -> Unit) = StockCardRow(card, copied, onCopy)
