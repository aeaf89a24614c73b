/*
 * Defines the stock category detail screen, a stateless composable that draws whatever state the
 * caller passes in and reports every user action back through callbacks. Cards can be added by
 * typing or pasting into a text field, or by picking a PDF or plain-text file. The file picker's
 * result is read in a coroutine and turned into text. That text goes through the same onPaste
 * callback as typed edits, so the caller holds one paste buffer for both routes.
 */
package com.caldalin.networks.stock

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.cairo
import com.caldalin.networks.core.ui.cream
import com.caldalin.networks.core.ui.danger
import com.caldalin.networks.core.ui.leaf
import com.caldalin.networks.core.ui.muted
import com.caldalin.networks.core.ui.ok
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.launch

// This part of the file holds the CategoryDetail composable: the header with the
// category price and card count, the add and paste controls, and the list of cards.
// Members declared in other parts and used here:
//   private fun StockCardRow(card: StockCard, copied: Boolean, onClick: () -> Unit)
//   @Composable private fun stockFieldColors(): TextFieldColors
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
    onSubmit: () -> Unit,
    showActions: Boolean = true,
    header: @Composable () -> Unit = {}
) {
    // When parseAmount returns null for the price, the title falls back to the category name
    // instead of a formatted amount.
    val amount = parseAmount(category.price)
    val welcomeTitle = amount?.let { formatAmount(it) } ?: category.name
    val scroll = rememberScrollState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // OpenDocument hands back a null uri when the user cancels the picker, so nothing happens in
    // that case.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            scope.launch {
                try {
                    // If the resolver gives no stream, the coroutine returns quietly and the paste
                    // text stays as it was.
                    val bytes = context.contentResolver.openInputStream(it)?.use { input -> input.readBytes() } ?: return@launch
                    val name = it.lastPathSegment.orEmpty()
                    // A file counts as a PDF if its last path segment ends in .pdf, ignoring case,
                    // or if the resolver reports the application/pdf MIME type. Content URIs often
                    // lack a usable extension, which is why the MIME check is needed as well.
                    val isPdf = name.endsWith(".pdf", true) || context.contentResolver.getType(it) == "application/pdf"
                    // PDFs go through PDFBox text extraction, and the document is closed by use.
                    // Any other file is decoded as UTF-8.
                    val extracted = if (isPdf) PDDocument.load(bytes).use { pdf -> PDFTextStripper().getText(pdf) } else bytes.toString(Charsets.UTF_8)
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
                    Text(text = "فئة $welcomeTitle ريال", color = cream, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(text = "${list.size} كرت", color = muted, fontSize = 13.sp)
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
        }
        header()
        Spacer(modifier = Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only the toggle is disabled while locked. The submit button next to it stays
                    // enabled.
                    Button(onClick = onToggleInput, modifier = Modifier.weight(1f), enabled = !locked, colors = ButtonDefaults.buttonColors(containerColor = leaf, contentColor = Color.White)) {
                        Text(text = if (pasteOpen) "إغلاق الإدخال" else "إضافة كروت", fontSize = 13.sp)
                    }
                    Button(onClick = onSubmit, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = leaf, contentColor = Color.White)) {
                        Icon(imageVector = Icons.Filled.Search, contentDescription = "Search", modifier = Modifier.size(18.dp))
                    }
                }
                if (locked) Text(text = "إدخال كروت جديدة مقفول: $lockReason", color = danger, fontSize = 13.sp)
                // Locking hides an open input panel without changing pasteOpen, so the panel comes
                // back if the lock is lifted.
                AnimatedVisibility(visible = pasteOpen && !locked, enter = fadeIn(), exit = fadeOut()) {
                    Column(modifier = Modifier.padding(top = 8.dp)) {
                        // The MIME array limits the system picker to PDF and plain-text files,
                        // matching the two decode paths above.
                        Button(onClick = { launcher.launch(arrayOf("application/pdf", "text/plain")) }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = leaf, contentColor = Color.White)) { Text("من ملف PDF / رقم القروب / النص في الأسفل") }
                        Spacer(modifier = Modifier.height(8.dp))
                        // The field is fully controlled: it shows pasteText and sends each edit to
                        // onPaste, so the caller must feed the new value back for typing to show.
                        OutlinedTextField(value = pasteText, onValueChange = onPaste, modifier = Modifier.fillMaxWidth().cardFieldScroller(), textStyle = TextStyle(color = cream, fontSize = 13.sp, fontFamily = cairo), label = { Text("ألصق نص الكروت هنا") }, minLines = 5, colors = stockFieldColors())
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(onClick = onImport, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = leaf, contentColor = Color.White)) { Text("إضافة الكروت") }
                    }
                }
                // The message is shown whenever it is non-null, including an empty string.
                if (message != null) { Spacer(modifier = Modifier.height(6.dp)); Text(text = message, color = ok, fontSize = 12.sp) }
                Spacer(modifier = Modifier.height(10.dp))
                // Every card is composed at once inside the scrolling column, each preceded by a
                // 6dp spacer. A row is marked as copied when its id equals selectedCardId, and a
                // null selection marks none.
                if (list.isEmpty()) { Text(text = "لا كروت في هذه الفئة", color = muted, modifier = Modifier.padding(top = 24.dp)) } else list.forEach { card -> Spacer(modifier = Modifier.height(6.dp)); StockCardRow(card = card, copied = selectedCardId == card.id, onClick = { onCardClick(card) }) }
            }
}
