/*
 * Reads card text from a picked file and either passes it to a callback or explains the problem in
 * a long toast.
 */
package com.caldalin.networks.stock

import android.content.Context
import android.net.Uri
import android.widget.Toast

/** Reads the picked file and forwards its extracted text to the input. */
internal suspend fun pickCategoryFile(
    context: Context,
    uri: Uri,
    onPaste: (String) -> Unit,
) {
    // Read failures are caught here, so they reach the user as a toast instead of being thrown.
    runCatching { readCardFile(context, uri) }
        .onSuccess { text ->
            if (text.isBlank()) {
                Toast.makeText(context, "لم يُعثر على كروت في الملف", Toast.LENGTH_LONG).show()
            } else {
                onPaste(text)
            }
        }
        .onFailure {
            Toast.makeText(
                context,
                it.message ?: "تعذر قراءة الملف",
                Toast.LENGTH_LONG,
            ).show()
        }
}
