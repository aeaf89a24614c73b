/*
 * Renders cards as a grid of bordered boxes on fixed-size PDF pages and returns the file bytes.
 * Cards fill each page column by column, 17 rows by 3 columns, so a new page begins every 51
 * cards. One text paint is shared by all cards: drawFitted shrinks it for each card and then
 * restores the default size.
 */
package com.caldalin.networks.stock

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream

// Card sheet layout, in PDF points.
const val cardSheetColumns = 3
const val cardSheetRows = 17

private const val pageWidth = 588

private const val pageHeight = 832

private const val sheetLeft = 71.4f

private const val sheetTop = 12f

private const val boxWidth = 148.4f

private const val boxHeight = 47.6f

private const val textInsetX = 5f

private const val textBaseline = 9.67f

private const val textSize = 10f

/** One card to print on the sheet. */
data class StockPdfCard(val username: String, val password: String)

/** The text printed on a card. */
fun stockPdfCardText(
    username: String,
    password: String,
): String = if (password == username) username else "$username / $password"

fun buildCardsPdf(
    typeface: Typeface,
    networkName: String,
    categoryName: String,
    cards: List<StockPdfCard>,
): ByteArray {
    val document = PdfDocument()

    val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 0.65f
        color = Color.BLACK
    }
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.typeface = typeface
        textAlign = Paint.Align.LEFT
        color = Color.BLACK
        this.textSize = textSize
    }

    var pageNumber = 1

    // The first page is opened before the loop, so an empty card list still yields one blank page.
    var page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
    var canvas: Canvas = page.canvas

    // PdfDocument allows one open page at a time, so the current page is finished before the next
    // one starts.
    fun newPage() {
        document.finishPage(page)
        pageNumber++
        page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
        canvas = page.canvas
    }

    cards.forEachIndexed { index, card ->
        val slot = index % (cardSheetColumns * cardSheetRows)
        if (index > 0 && slot == 0) newPage()

        // The grid is filled column by column: index 20 gives slot 20, column 1 and row 3, so left
        // is 219.8 and top is 154.8.
        val column = slot / cardSheetRows
        val row = slot % cardSheetRows
        val left = sheetLeft + column * boxWidth
        val top = sheetTop + row * boxHeight

        canvas.drawRect(left, top, left + boxWidth, top + boxHeight, border)
        drawFitted(
            canvas = canvas,
            text = stockPdfCardText(card.username, card.password),
            x = left + textInsetX,
            baseline = top + textBaseline,
            maxWidth = boxWidth - textInsetX * 2,
            paint = textPaint,
        )
    }

    document.finishPage(page)

    val out = ByteArrayOutputStream()
    document.writeTo(out)
    document.close()
    return out.toByteArray()
}

/**
 * Shrink the font from the default, down to 6pt at most, until the text fits the box.
 */
private fun drawFitted(
    canvas: Canvas,
    text: String,
    x: Float,
    baseline: Float,
    maxWidth: Float,
    paint: Paint,
) {
    paint.textSize = textSize
    var size = textSize
    // The size steps down by 0.5 from 10 to a floor of 6, and the text is drawn at 6 even if it
    // still overflows. The default is set again after drawing so the next card starts from 10.
    while (size > 6f && paint.measureText(text) > maxWidth) {
        size -= 0.5f
        paint.textSize = size
    }
    canvas.drawText(text, x, baseline, paint)
    paint.textSize = textSize
}
