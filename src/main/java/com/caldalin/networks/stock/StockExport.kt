/*
 * Saves a category's cards as a PDF in the shared Downloads folder and opens it in a viewer.
 * exportCategoryPdf builds the bytes with buildCardsPdf and returns the file name with a content
 * URI, and openExportedPdf hands that URI to a viewing app. Failures in either function are thrown
 * as IllegalStateException with a user-facing message.
 */
package com.caldalin.networks.stock

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.caldalin.networks.core.ui.R
import java.io.File
import java.io.FileOutputStream

/** The Cairo font for card sheets, falling back to the default typeface. */
fun stockTypeface(context: Context): Typeface =
    ResourcesCompat.getFont(context, R.font.cairo_regular) ?: Typeface.DEFAULT

/**
 * Builds one sheet for a whole category and saves it to Downloads.
 *
 * On API 29+ it goes through MediaStore; below that it writes the public
 * Downloads file directly and shares it through FileProvider.
 */
fun exportCategoryPdf(
    context: Context,
    networkName: String,
    categoryName: String,
    cards: List<StockCard>,
): StockPdfExport {
    val pdf = buildCardsPdf(
        typeface = stockTypeface(context),
        networkName = networkName,
        categoryName = categoryName,
        cards = cards.map { StockPdfCard(it.username, it.password) },
    )
    val name = stockPdfFileName(networkName, categoryName)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are written. It
            // is set back to 0 only after the stream has closed.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("تعذر حفظ الملف")
        val stream = resolver.openOutputStream(uri) ?: error("تعذر كتابة الملف")
        stream.use { it.write(pdf) }
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return StockPdfExport(name, uri)
    }

    @Suppress("DEPRECATION")
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    // Writing to the public directory directly needs the storage write permission on these older
    // API levels.
    if (!dir.exists()) dir.mkdirs()
    val file = File(dir, name)
    FileOutputStream(file).use { it.write(pdf) }
    // The authority must match a FileProvider declared for the app, and its paths must cover this
    // Downloads file, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    return StockPdfExport(name, uri)
}

/**
 * Opens the saved sheet in a PDF viewer.
 */
fun openExportedPdf(
    context: Context,
    uri: Uri,
) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/pdf")
        // Lets the viewer read the content URI without its own storage access. A non-Activity
        // context needs NEW_TASK to start an activity.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        error("لا يوجد تطبيق لفتح PDF")
    }
}
