/*
 * Loads the text of a user-picked card file into the paste dialog. Any exception from readCardFile
 * is caught by runCatching and shown as a long toast instead of leaving invoke. When the content
 * is blank, a toast is shown and the dialog stays closed.
 */
package com.caldalin.networks.owner.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldalin.networks.stock.readCardFile

/**
 * Read a picked card file and show its contents in the paste dialog.
 */
private class CardFilePicker(
    private val context: Context,
    private val uri: Uri,
    private val paste: MutableState<String>,
    private val pasteOpen: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching { readCardFile(context, uri) }
                    .onSuccess { content ->
                        if (content.isBlank()) {
                            Toast.makeText(
                                context,
                                "لم يُعثر على كروت في الملف",
                                Toast.LENGTH_LONG,
                            ).show()
                        } else {
                            // The paste text is set before the dialog opens, so the dialog shows
                            // the file content from its first frame.
                            paste.value = content
                            pasteOpen.value = true
                        }
                    }.onFailure {
                        Toast.makeText(
                            context,
                            it.message ?: "تعذر قراءة الملف",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
        
    }
}
