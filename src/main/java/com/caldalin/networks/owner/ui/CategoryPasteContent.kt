/*
 * Renders the body of the card paste panel: a heading, hint text, a file picker button, a
 * multiline input bound to the shared paste text, and a save button. The save button passes the
 * raw pasted text to onImport, then empties paste and sets pasteOpen to false, which collapses the
 * animated panel around it. The picker button only launches the launcher it is given, limited to
 * PDF or plain text MIME types, and the picked Uri is handled wherever that launcher was
 * registered.
 */
package com.caldalin.networks.owner.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.stock.cardFieldScroller

internal class CategoryPasteContent(
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val paste: MutableState<String>,
    private val onImport: (String) -> Unit,
    private val pasteOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        Text(
            "لصق الكروت",
            color = Owner.colors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // Manual paste: one card per line, "user pass" or a shared number.
        Text(
            "سطر لكل كرت: اسم المستخدم ثم كلمة السر، أو رقم واحد للاثنين. أو اختر ملف PDF.",
            color = Owner.colors.muted,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(12.dp))
        TonalButton(
            label = "اختيار ملف",
            onClick = { filePicker.launch(arrayOf("application/pdf", "text/plain")) },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        InputField(
            value = paste.value,
            onChange = { value -> paste.value = value },
            label = "الكروت",
            modifier = Modifier.cardFieldScroller(),
            singleLine = false,
            minLines = 5,
            placeholder = "12345678 1234\n87654321",
            ltr = true
        )
        // Counts only non-blank lines: for example, "111 22\n\n333" gives 2. The count drives the
        // save label and enabled state, but onImport still receives the full text, blank lines
        // included.
        val pendingRows = paste.value.lines().count { it.isNotBlank() }
        Spacer(Modifier.height(12.dp))
        PrimaryButton(
            label = if (pendingRows > 0) "حفظ $pendingRows كرت" else "حفظ الكروت",
            onClick = { onImport(paste.value)
                paste.value = ""
                pasteOpen.value = false },
            modifier = Modifier.fillMaxWidth(),
            enabled = pendingRows > 0
        )
    }
}
