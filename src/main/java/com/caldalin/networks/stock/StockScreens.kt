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

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.cream
import com.caldalin.networks.core.ui.danger
import com.caldalin.networks.core.ui.forestMid
import com.caldalin.networks.core.ui.leaf
import com.caldalin.networks.core.ui.muted
import com.caldalin.networks.core.ui.ok
import kotlinx.coroutines.launch

/** Categories with fewer listed cards than this are flagged as low on stock. */
private const val LowStock = 50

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
    // Keeps only cards of the given category that are not sold. It scans the whole card list on
    // every call, and it is called once per row, for the detail list and for the delete total.
    fun unsold(cards: List<StockCard>, categoryId: String): List<StockCard> =
        cards.filter { it.categoryId == categoryId && !it.sold }

    fun listedCount(cards: List<StockCard>, category: StockCategory): Int =
        unsold(cards, category.id).size

    fun categoryLabel(category: StockCategory): String = category.label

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
        val category = open
        if (category != null) {
            // The close action given to the host does the same reset as the back handler and the
            // detail view's close callback.
            onChrome("فئة " + categoryLabel(category)) {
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
            unsold(cards, open.id).sortedBy { it.createdAt },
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
                shareCardDirect(context, networkName, open, card)
                editingId = card.id
            },
            {
                // Exports every unsold card of the open category as a single take.
                scope.launch {
                    extractCategoryStock(context, listOf(CategoryStockTake(open, unsold(cards, open.id))), networkName)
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
            Text(text = title, color = cream, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(text = subtitle, color = muted, fontSize = 13.sp)
        }
        headerExtra()
        // While locked, a banner shows the reason, and the add row and the bulk-selection bar are
        // hidden.
        if (locked) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "إدخال كروت جديدة مقفول: " + lockReason,
                color = danger,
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
            Text(text = importMessage, color = ok, fontSize = 12.sp)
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
                        color = leaf
                    )
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { confirmDelete = true }) {
                    Text(text = "حذف المحدد", color = danger)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        if (categories.isEmpty()) {
            Text(
                text = "لا فئات بعد",
                modifier = Modifier.padding(top = 24.dp),
                color = muted
            )
        } else {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "الفئة", modifier = Modifier.weight(1f), color = muted, fontSize = 12.sp)
                Text(text = "عدد الكروت", color = muted, fontSize = 12.sp)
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
        val leftover = ids.sumOf { unsold(cards, it).size }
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
                        scope.launch { extractCategoryStock(context, taken, networkName) }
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
                        Text(text = "حذف بدون استخراج", color = danger)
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
            containerColor = forestMid,
            titleContentColor = cream,
            textContentColor = cream,
        )
    }
}
