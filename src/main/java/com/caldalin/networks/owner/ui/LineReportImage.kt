/*
 * Renders a line-balance report as a white PNG bitmap and saves it to the device's pictures
 * collection. render measures everything first: column widths from header, body and totals text,
 * plus the widths of the title, the earnings and note lines, and the support lines. It then sizes
 * the bitmap to the widest block and draws top to bottom: a centered title, the header, data and
 * totals rows, the grid, right-aligned info lines, and centered support lines. A complete server
 * grid is drawn as sent; otherwise rows are built locally by parsing balances into bytes and
 * expiry text into dates. Columns and text segments are laid out right to left.
 */
package com.caldalin.networks.owner.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.res.ResourcesCompat

import com.caldalin.networks.core.ui.R
import com.caldalin.networks.owner.data.LineReportOut
import com.caldalin.networks.owner.data.LineReportRowOut
import com.caldalin.networks.owner.data.OwnerTime
import com.caldalin.networks.owner.data.ReportCellOut

import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// تقرير رصيد الخطوط — يُرسَم صورة PNG بخلفية بيضاء: عنوان، جدول، ثم أسطر المعلومات والدعم.
object LineReportImage {

    /**
     * Multiplies every font size, gap and row height, so body text at 20f becomes 60px and a 46f
     * row becomes 138px.
     */
    private const val SCALE = 3f
    private const val INK = 0xFF1C1C1C.toInt()
    private const val RED = 0xFFC0392B.toInt()
    private const val GREEN = 0xFF1E8449.toInt()
    private const val MUTED = 0xFF9CA3AF.toInt()
    private const val LINK = 0xFF2F75B6.toInt()
    private const val GRID = 0xFF6B7280.toInt()
    private const val HEADER_BG = 0xFFD4E2FB.toInt()
    private const val TOTAL_BG = 0xFFAEC2DF.toInt()

    // الحد (جيجابايت) الذي دونه يُعدّ رصيد الخط "منخفضًا"
    private const val LOW_GB = 50
    /**
     * Zero-based position of the current-balance column in COLUMNS, where the locally computed
     * total goes; it only fits the fallback layout.
     */
    private const val BALANCE_INDEX = 4
    /**
     * 1024^3 = 1,073,741,824 bytes, used both for the totals row and the low-balance threshold.
     */
    private val GB: BigDecimal = BigDecimal(1024).pow(3)

    // أعمدة الجدول الافتراضية حين لا يرسل الخادم شبكة مكتملة
    private val COLUMNS = arrayOf(
        "م",
        "الخدمة",
        "الرقم",
        "الباقة",
        "الرصيد الحالي",
        "تاريخ الانتهاء",
        "الصلاحية أيام",
        "ملاحظات",
    )

    /**
     * Columns whose header text is in this set get 16*SCALE padding instead of 36*SCALE and no
     * minimum width. The match is by text, so a server column with the same name is tightened too.
     */
    private val TIGHT_COLUMNS = setOf(
        "الخدمة",
        "الرقم",
        "الباقة",
    )

    /**
     * One run of inline text, measured and drawn with the bold or regular paint in its own color.
     */
    private data class Segment(val text: String, val color: Int, val bold: Boolean)
    /**
     * number keeps the text as written with a comma turned into a dot; bytes is the amount
     * converted through the unit's factor.
     */
    private data class ParsedBalance(val number: String, val canonical: String, val bytes: BigDecimal)
    private data class UnitSpec(val pattern: Regex, val canonical: String, val factor: BigDecimal)

    /**
     * Tried in order, and each pattern must match the whole unit text, ignoring case. A unit not
     * listed here makes the balance unparseable, so it is shown raw and left out of the total.
     */
    private val UNITS = listOf(
        UnitSpec(Regex("^(?:gigabytes?|gigabyte\\(s\\)|gb|جيجابايت|جيجا)$", RegexOption.IGNORE_CASE), "GB", GB),
        UnitSpec(Regex("^(?:megabytes?|megabyte\\(s\\)|mb|ميجابايت|ميجا)$", RegexOption.IGNORE_CASE), "MB", BigDecimal(1024).pow(2)),
        UnitSpec(Regex("^(?:kilobytes?|kilobyte\\(s\\)|kb|كيلوبايت|كيلو)$", RegexOption.IGNORE_CASE), "KB", BigDecimal(1024)),
        UnitSpec(Regex("^(?:bytes?|بايت)$", RegexOption.IGNORE_CASE), "Bytes", BigDecimal.ONE),
    )

    /**
     * All widths are computed before the bitmap is created because the bitmap's size depends on
     * them. Drawing reuses the shared paints and changes their colors as it goes.
     */
    fun render(context: Context, report: LineReportOut): Bitmap {
        val cairoRegular = ResourcesCompat.getFont(context, R.font.cairo_regular)
        // Falls back to the regular typeface when the bold font can't be loaded.
        val cairoBold = ResourcesCompat.getFont(context, R.font.cairo_bold) ?: cairoRegular
        val titlePaint = paint(cairoRegular, 28f * SCALE, INK)
        val titleBoldPaint = paint(cairoBold, 28f * SCALE, INK)
        val headerPaint = paint(cairoRegular, 20f * SCALE, INK)
        val bodyPaint = paint(cairoRegular, 20f * SCALE, INK)
        val boldPaint = paint(cairoBold, 20f * SCALE, INK)

        // The day validity is counted from. If generated_at can't be parsed, today in
        // OwnerTime.zone is used.
        val generatedDate = OwnerTime.parseInstant(report.generated_at)
            ?.atZone(OwnerTime.zone)
            ?.toLocalDate()
            ?: LocalDate.now(OwnerTime.zone)

        // The server grid is used only when every row has exactly one cell per column. A single
        // mismatched row switches the whole table to the fallback columns, which keeps row[col] in
        // range below.
        val useServerGrid = report.columns.isNotEmpty() &&
            report.rows.all { it.cells.size == report.columns.size }

        val columns = if (useServerGrid) report.columns else COLUMNS.toList()
        val rows = if (useServerGrid) {
            report.rows.map { row ->
                row.cells.map { cell -> cell.text to toneColor(cell.tone) }
            }
        } else {
            // Fallback rows are numbered from 1.
            report.rows.mapIndexed { index, row -> cellsFor(index + 1, row, generatedDate) }
        }
        // One empty cell per column, so the totals row always has full width. Extra server totals
        // are dropped and missing ones stay empty.
        val totals = MutableList(columns.size) { "" to INK }
        if (useServerGrid) {
            report.totals.forEachIndexed { index, text ->
                if (index < totals.size) totals[index] = text to INK
            }
        } else {
            // Index 1 is the service column in the fallback layout, so the totals label sits
            // there.
            totals[1] = "الإجمالي" to INK
            totals[BALANCE_INDEX] = balanceTotal(report.rows) to INK
        }

        // Width is the widest of the header, body and totals text plus padding, then raised to a
        // minimum for columns that aren't tight. Example: widest text of 200px in the balance
        // column gives 200 + 108 = 308, which is raised to 120*3 = 360.
        val colWidths = IntArray(columns.size) { col ->
            var width = textWidth(headerPaint, columns[col])
            rows.forEach { row -> width = maxOf(width, textWidth(bodyPaint, row[col].first)) }
            width = maxOf(width, textWidth(boldPaint, totals[col].first))
            width += if (columns[col] in TIGHT_COLUMNS) 16 * SCALE.toInt() else 36 * SCALE.toInt()
            if (columns[col] !in TIGHT_COLUMNS) {
                width = maxOf(width, if (col == 0) 56 * SCALE.toInt() else 120 * SCALE.toInt())
            }
            width
        }
        val tableWidth = colWidths.sum()

        // Server title segments are used if present; otherwise a dated title is built from
        // generated_at.
        val titleSegments = report.title.map(::segment).ifEmpty {
            listOf(Segment(reportTitle(report.generated_at), INK, false))
        }
        // The earnings line exists only with a non-blank label. The green amount and the currency
        // word are both added only when the amount is non-blank.
        val earningsSegments = buildList {
            if (report.earnings_label.isNotBlank()) {
                add(Segment(report.earnings_label, INK, true))
                if (report.earnings_amount.isNotBlank()) add(Segment(report.earnings_amount, GREEN, true))
                if (report.earnings_amount.isNotBlank()) add(Segment("ريال", INK, true))
            }
        }
        val noteSegments = if (report.note.isBlank()) emptyList() else listOf(Segment(report.note, INK, true))
        // أسطر الدعم: كل سطر غير فارغ يشغل صفًّا مستقلًّا
        val supportLines = report.support.map { line -> line.map(::segment) }.filter { it.isNotEmpty() }

        // The info and support lines use 16f text, smaller than the 20f table text.
        val dataTextPaint = paint(cairoRegular, 16f * SCALE, INK)
        val dataBoldPaint = paint(cairoBold, 16f * SCALE, INK)
        val titleWidth = segmentsWidth(titleSegments, titlePaint, titleBoldPaint)
        val earningsWidth = segmentsWidth(earningsSegments, dataTextPaint, dataBoldPaint)
        val noteWidth = segmentsWidth(noteSegments, dataTextPaint, dataBoldPaint)
        val infoWidth = maxOf(earningsWidth, noteWidth)
        val supportWidth = supportLines.maxOfOrNull { segmentsWidth(it, dataTextPaint, dataBoldPaint) } ?: 0f

        // Width is the widest of the table, title, info and support lines, plus a fixed 169px
        // margin shared by both sides.
        val width = maxOf(tableWidth.toFloat(), titleWidth, infoWidth, supportWidth).toInt() + 169
        val rowHeight = 46f * SCALE
        val top = 28f * SCALE
        val titleHeight = 64f * SCALE
        val headerHeight = 46f * SCALE
        val totalHeight = 46f * SCALE
        // At least one row is reserved, so an empty report still gets one blank band (filled at
        // 175).
        val dataRows = maxOf(rows.size, 1)
        val infoLines = listOf(earningsSegments, noteSegments).count { it.isNotEmpty() }
        val totalDataHeight = headerHeight + (dataRows * rowHeight) + totalHeight
        // Sum of the top margin, title band, table, a 12f gap, 40f per info line, a 16f gap, 40f
        // per support line and a 28f bottom margin. Example with 3 rows, one info line and no
        // support lines: 84+192+138+414+138+36+120+48+84 = 1254px.
        val height = top + titleHeight + totalDataHeight + (12f * SCALE) + (infoLines * (40f * SCALE)) +
            (16f * SCALE) + (supportLines.size * (40f * SCALE)) + (28f * SCALE)

        val bitmap = Bitmap.createBitmap(width, height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        // Centers the table horizontally; the integer division drops half a pixel on odd
        // differences.
        val tableLeft = ((width - tableWidth) / 2).toFloat()
        val tableTop = top + titleHeight
        // drawSegments takes a right edge, so passing (width + titleWidth) / 2 centers the title.
        val titleX = (width + titleWidth) / 2f
        drawSegments(canvas, titleSegments, titlePaint, titleBoldPaint, titleX, top, titleHeight)

        var y = tableTop
        // Backgrounds are filled before the text, and the grid is drawn last so its lines stay on
        // top.
        fillCell(canvas, tableLeft, y, colWidths, HEADER_BG, headerHeight.toInt())
        drawRow(canvas, tableLeft, y, colWidths, columns.map { it to INK }, headerPaint, headerHeight.toInt())
        y += headerHeight
        if (rows.isEmpty()) {
            fillCell(canvas, tableLeft, y, colWidths, Color.WHITE, rowHeight.toInt())
            y += rowHeight
        }
        rows.forEach { row ->
            fillCell(canvas, tableLeft, y, colWidths, Color.WHITE, rowHeight.toInt())
            drawRow(canvas, tableLeft, y, colWidths, row, bodyPaint, rowHeight.toInt())
            y += rowHeight
        }
        fillCell(canvas, tableLeft, y, colWidths, TOTAL_BG, totalHeight.toInt())
        drawRow(canvas, tableLeft, y, colWidths, totals, boldPaint, totalHeight.toInt())

        // Horizontal lines are spaced by rowHeight, which lands on every row border only because
        // the header and totals heights equal rowHeight.
        drawGrid(canvas, tableLeft, tableTop, colWidths, (y + totalHeight) - tableTop, rowHeight)

        // أسطر الأرباح والملاحظة تحت الجدول، محاذاة إلى اليمين
        val infoRight = maxOf(tableLeft + tableWidth, top + infoWidth)
        // Info lines start 12*SCALE below the totals row.
        var infoY = y + totalHeight + (12f * SCALE)
        if (earningsSegments.isNotEmpty()) {
            drawSegments(canvas, earningsSegments, dataTextPaint, dataBoldPaint, infoRight, infoY, 40f * SCALE)
            infoY += 40f * SCALE
        }

        if (noteSegments.isNotEmpty()) {
            drawSegments(canvas, noteSegments, dataTextPaint, dataBoldPaint, infoRight, infoY, 40f * SCALE)
            infoY += 40f * SCALE
        }

        // أسطر الدعم: كل سطر في صف مستقل وسط الصورة
        infoY += 16f * SCALE
        // Each support line is centered on its own measured width.
        supportLines.forEach { line ->
            val lineWidth = segmentsWidth(line, dataTextPaint, dataBoldPaint)
            drawSegments(canvas, line, dataTextPaint, dataBoldPaint, (width + lineWidth) / 2f, infoY, 40f * SCALE)
            infoY += 40f * SCALE
        }
        return bitmap
    }

    /**
     * On Android Q and later, inserts a pending MediaStore row in a Pictures subfolder, writes the
     * PNG, then clears the pending flag; any failure deletes the row and rethrows. Older versions
     * write the file directly and ask the media scanner to index it.
     */
    fun saveToGallery(context: Context, bitmap: Bitmap, report: LineReportOut) {
        val fileName = fileName(report.generated_at)
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Acme Lines")
                // A pending entry is hidden from other apps until the flag is cleared at 229.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A null insert throws before any stream is opened, so nothing needs cleanup.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("تعذر حفظ الصورة")
            try {
                resolver.openOutputStream(uri)?.use { output ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                } ?: throw IllegalStateException("تعذر حفظ الصورة")
                // Cleared so the update changes only IS_PENDING and doesn't resend the name or
                // path.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } catch (e: Exception) {
                // Cleanup errors are swallowed so that the original exception is the one rethrown.
                runCatching { resolver.delete(uri, null, null) }
                throw e
            }
        } else {
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Acme Lines")
            // A false result from mkdirs is an error only when the directory still doesn't exist.
            if (!directory.exists() && !directory.mkdirs()) throw IllegalStateException("تعذر حفظ الصورة")
            val file = File(directory, fileName)
            FileOutputStream(file).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/png"), null)
        }
    }

    /**
     * Unknown or empty tones draw in INK.
     */
    private fun toneColor(tone: String): Int = when (tone) {
        "red" -> RED
        "green" -> GREEN
        "muted" -> MUTED
        "link" -> LINK
        else -> INK
    }

    /**
     * The list order must match COLUMNS. The balance turns red when the line is low or failed, and
     * any note is red. Validity and expiry are computed only for lines whose query succeeded.
     */
    private fun cellsFor(index: Int, row: LineReportRowOut, generatedDate: LocalDate): List<Pair<String, Int>> {
        val note = rowNote(row)
        // Compared against the exact text rowNote returns, so the two strings must stay identical.
        val balanceLow = note == "الرصيد منخفض"
        val balanceColor = when {
            balanceLow -> RED
            row.ok -> INK
            else -> RED
        }
        val noteColor = if (note.isNotEmpty()) RED else INK
        val validity = if (row.ok) validityDays(row.expires, generatedDate) else "—"
        val validityColor = if (validity == "منتهية") RED else INK
        return listOf(
            index.toString() to INK,
            row.kind_label to INK,
            row.mobile to LINK,
            row.bundle.ifBlank { "—" } to LINK,
            (if (row.ok) displayBalance(row.balance) else "—") to balanceColor,
            (if (row.ok) formatExpdate(row.expires) else "—") to INK,
            validity to validityColor,
            note to noteColor,
        )
    }

    /**
     * Uses a 12-hour clock with a morning/evening word: 14:05 shows as 02:05 evening and 00:30 as
     * 12:30 morning. An unparseable timestamp gives a title without a date.
     */
    private fun reportTitle(iso: String): String {
        val dateTime = OwnerTime.parseInstant(iso)?.atZone(OwnerTime.zone) ?: return "تاريخ التقرير"
        val day = "%02d/%02d/%04d".format(dateTime.dayOfMonth, dateTime.monthValue, dateTime.year)
        val period = if (dateTime.hour < 12) "صباحا" else "مساء"
        val hour = (dateTime.hour % 12).let { if (it == 0) 12 else it }
        val time = "%02d:%02d".format(hour, dateTime.minute)
        return "تاريخ التقرير: $day، الساعة $time $period"
    }

    private fun fileName(iso: String): String {
        val dateTime = OwnerTime.parseInstant(iso)?.atZone(OwnerTime.zone)
        // Minute precision, so two reports from the same minute share a name. An unparseable
        // timestamp yields "line-balances-report.png".
        val stamp = dateTime?.let { "%04d%02d%02d-%02d%02d".format(it.year, it.monthValue, it.dayOfMonth, it.hour, it.minute) } ?: "report"
        return "line-balances-$stamp.png"
    }

    /**
     * Example: "12,5 gigabytes" displays as "12.5 GB". Unparseable text is shown as is, and blank
     * text as a dash.
     */
    private fun displayBalance(balance: String): String {
        val parsed = parseBalance(balance) ?: return balance.ifBlank { "—" }
        return "${parsed.number} ${parsed.canonical}"
    }

    /** الإجمالي = مجموع أرصدة الخطوط الناجحة القابلة للتحليل، بالجيجابايت. */
    private fun balanceTotal(rows: List<LineReportRowOut>): String {
        var totalBytes = BigDecimal.ZERO
        var seenAny = false
        rows.forEach { row ->
            if (!row.ok) return@forEach
            val parsed = parseBalance(row.balance) ?: return@forEach
            totalBytes = totalBytes.add(parsed.bytes)
            seenAny = true
        }
        if (!seenAny) return ""
        val totalGb = totalBytes.divide(GB, 8, RoundingMode.HALF_UP)
        return "${totalGb.setScale(2, RoundingMode.HALF_UP).toPlainString()} GB"
    }

    /** نص عمود الملاحظات: سبب فشل الاستعلام، أو "الرصيد منخفض"، أو فارغ. */
    private fun rowNote(row: LineReportRowOut): String {
        // A failed row shows its detail text, or a generic failure message when the detail is
        // blank.
        if (!row.ok) return row.detail.ifBlank { "فشل الاستعلام" }
        val parsed = parseBalance(row.balance) ?: return ""
        val totalGb = parsed.bytes.divide(GB, 8, RoundingMode.HALF_UP)
        // Strictly below 50 GB, so 49.99 GB is low and exactly 50 GB isn't. A successful row with
        // an unparseable balance gets no note.
        return if (totalGb < BigDecimal(LOW_GB)) "الرصيد منخفض" else ""
    }

    // عمود "الصلاحية أيام": الأيام المتبقية حتى تاريخ الانتهاء، أو "منتهية" إن مضى.
    private fun validityDays(expires: String, from: LocalDate): String {
        val end = parseExpdate(expires) ?: return "—"
        // Expiring on the report day gives 0, and any earlier date gives the expired word.
        val days = ChronoUnit.DAYS.between(from, end)
        return if (days < 0) "منتهية" else days.toString()
    }

    // يعرض تاريخ الانتهاء بصيغة dd/MM/yyyy، أو النص كما هو إن تعذّر تحليله.
    private fun formatExpdate(expires: String): String {
        val date = parseExpdate(expires) ?: return if (expires.isBlank()) "—" else expires
        return "%02d/%02d/%04d".format(date.dayOfMonth, date.monthValue, date.year)
    }

    // يقبل d/m/yyyy أو yyyy-mm-dd أو أول ثمانية أرقام بترتيب yyyymmdd.
    private fun parseExpdate(expires: String): LocalDate? {
        val input = expires.trim()
        if (input.isEmpty() || input == "—") return null
        // Each pattern is searched anywhere in the text, with the day-first slash form tried
        // first.
        Regex("(\\d{1,2})/(\\d{1,2})/(\\d{4})").find(input)?.let { m ->
            val (d, mo, y) = m.destructured
            // An impossible date such as day 31 of month 2 returns null here without trying the
            // later formats.
            return runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()) }.getOrNull()
        }
        Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(input)?.let { m ->
            val (y, mo, d) = m.destructured
            return runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()) }.getOrNull()
        }
        // Joins every digit in the input and reads the first eight as year, month and day.
        val digits = input.filter { it.isDigit() }
        if (digits.length >= 8) {
            return runCatching {
                LocalDate.of(
                    digits.substring(0, 4).toInt(),
                    digits.substring(4, 6).toInt(),
                    digits.substring(6, 8).toInt(),
                )
            }.getOrNull()
        }
        return null
    }

    private fun parseBalance(balance: String): ParsedBalance? {
        // The number must start the trimmed text and may use a comma or a dot as the decimal mark;
        // everything after it is the unit. Example: "1,5 GB" gives number "1.5" and unit "GB",
        // while "GB 5" gives null.
        val match = Regex("^(\\d+(?:[.,]\\d+)?)(.*)", RegexOption.DOT_MATCHES_ALL).find(balance.trim()) ?: return null
        val number = match.groupValues[1].replace(',', '.')
        val unit = match.groupValues[2].trim()
        val amount = number.toBigDecimalOrNull() ?: return null
        // An empty unit matches no pattern, so a bare number is unparseable.
        val spec = UNITS.firstOrNull { it.pattern.matches(unit) } ?: return null
        return ParsedBalance(number = number, canonical = spec.canonical, bytes = amount.multiply(spec.factor))
    }

    /**
     * The color is only a starting value, because drawRow and drawSegments overwrite it on the
     * shared paints.
     */
    private fun paint(typeface: Typeface?, size: Float, color: Int) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        setTypeface(typeface)
        textSize = size
        this.color = color
    }

    /**
     * Measured widths are truncated to whole pixels.
     */
    private fun textWidth(paint: TextPaint, text: String) =
        if (text.isEmpty()) 0 else paint.measureText(text).toInt()

    private fun segment(cell: ReportCellOut) = Segment(cell.text, toneColor(cell.tone), cell.bold)

    /**
     * Sum of each segment in its own paint plus one regular-paint space between neighbours. This
     * must match how drawSegments advances, or centering and right alignment drift.
     */
    private fun segmentsWidth(segments: List<Segment>, regular: TextPaint, bold: TextPaint): Float {
        if (segments.isEmpty()) return 0f
        val space = regular.measureText(" ")
        return segments.sumOf { (if (it.bold) bold else regular).measureText(it.text).toDouble() }.toFloat() +
            (space * (segments.size - 1))
    }

    // تُرسَم الأجزاء من اليمين إلى اليسار متتابعة بفراغ واحد بينها.
    private fun drawSegments(canvas: Canvas, segments: List<Segment>, regular: TextPaint, bold: TextPaint, right: Float, top: Float, height: Float) {
        val space = regular.measureText(" ")
        val metrics = regular.fontMetrics
        // Centers the regular font's ascent-to-descent box in the band; bold segments share this
        // baseline.
        val baseline = top + ((height - (metrics.descent - metrics.ascent)) / 2f) - metrics.ascent
        var cursor = right
        segments.forEach { segment ->
            val p = if (segment.bold) bold else regular
            p.color = segment.color
            val width = p.measureText(segment.text)
            canvas.drawText(segment.text, cursor - width, baseline, p)
            // Steps left by the segment's width and one space, so the first segment ends at the
            // right edge.
            cursor -= width + space
        }
    }

    /**
     * Fills one rect per column from the right edge leftward, covering the whole band.
     */
    private fun fillCell(canvas: Canvas, left: Float, top: Float, colWidths: IntArray, color: Int, height: Int) {
        var right = left + colWidths.sum()
        colWidths.forEach { width ->
            right -= width
            canvas.drawRect(right, top, right + width, top + height, Paint().apply { this.color = color })
        }
    }

    /**
     * Cell i goes into the i-th column counting from the right edge, so column 0 is rightmost.
     * Empty cells are skipped, but the right edge still moves past their column.
     */
    private fun drawRow(canvas: Canvas, left: Float, top: Float, colWidths: IntArray, row: List<Pair<String, Int>>, paint: TextPaint, height: Int) {
        var right = left + colWidths.sum()
        row.forEachIndexed { index, (text, color) ->
            val width = colWidths[index]
            right -= width
            if (text.isEmpty()) return@forEachIndexed
            paint.color = color
            // Centered across the full column width and limited to one line.
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setMaxLines(1)
                .build()
            // save and restore keep the translation from shifting later draws.
            canvas.save()
            canvas.translate(right, top + ((height - layout.height) / 2f))
            layout.draw(canvas)
            canvas.restore()
        }
    }

    private fun drawGrid(canvas: Canvas, left: Float, top: Float, colWidths: IntArray, height: Float, rowHeight: Float) {
        val paint = Paint().apply { color = GRID; strokeWidth = SCALE }
        val right = left + colWidths.sum()
        val bottom = top + height
        var horizontalY = top
        // The half-pixel tolerance keeps the bottom border even when repeated float addition lands
        // just past bottom.
        while (horizontalY <= bottom + .5f) {
            canvas.drawLine(left, horizontalY, right, horizontalY, paint)
            horizontalY += rowHeight
        }
        canvas.drawLine(left, top, left, bottom, paint)
        canvas.drawLine(right, top, right, bottom, paint)
        var x = right
        // dropLast skips the leftmost divider, which would repeat the left edge already drawn at
        // 436.
        colWidths.dropLast(1).forEach { width ->
            x -= width
            canvas.drawLine(x, top, x, bottom, paint)
        }
    }
}
