/*
 * Cleans, parses, compares and formats typed money amounts as BigDecimal, and builds the stock PDF
 * file name. sanitizeAmountInput reduces raw field text to ASCII digits with at most one dot, and
 * parseAmount turns text into a strictly positive value or null. Both equality helpers parse first
 * and compare with compareTo, so scale never affects the result.
 */
package com.caldalin.networks.stock

import java.math.BigDecimal
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Parse a user-typed amount into a comparable [BigDecimal]. Accepts decimal
 * points and commas; rejects blank, zero, negative, and non-numeric input.
 */
fun parseAmount(raw: String): BigDecimal? = try {
    // Commas become dots before parsing, so "2,5" gives 2.5, while "1,2,3" turns into two dots,
    // fails in BigDecimal and falls through the catch to null.
    BigDecimal(raw.trim().replace(',', '.')).takeIf { it > BigDecimal.ZERO }
} catch (_: Exception) {
    null
}

/**
 * Whether two typed amounts are the same money value, compared numerically.
 * "3.00" and "3" are equal; "2.00" and "3" are not.
 */
fun amountsEqual(left: String?, right: String?): Boolean {
    if (left.isNullOrBlank() || right.isNullOrBlank()) return false
    val pa = parseAmount(left) ?: return false
    val pb = parseAmount(right) ?: return false
    // compareTo ignores scale, whereas equals would treat 3.00 and 3 as different values.
    return pa.compareTo(pb) == 0
}

/**
 * Compare an amount to a raw (possibly unparseable) typed amount.
 * Unparseable typed input never matches.
 */
fun amountsEqual(left: BigDecimal, right: String): Boolean {
    val t = parseAmount(right) ?: return false
    return left.compareTo(t) == 0
}

/**
 * Display form of an amount without trailing zeros ("2.00" -> "2",
 * "3.50" -> "3.5").
 */
fun formatAmount(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

/**
 * Sanitize a raw price-field input: normalize Arabic-Indic and
 * Extended-Arabic digits to ASCII and the Arabic decimal separator
 * (U+066B) and ',' to an ASCII '.', strip any other character that is not
 * a digit, and keep at most the first '.'.
 */
fun sanitizeAmountInput(raw: String): String {
    // Each digit is shifted by the distance between its range's zero and '0', so Arabic-Indic five
    // maps to '5'.
    val normalized = raw.map { c ->
        when (c) {
            in '٠'..'٩' -> (c - '٠' + '0'.code).toChar()
            in '۰'..'۹' -> (c - '۰' + '0'.code).toChar()
            '\u066B', ',' -> '.'
            else -> c
        }
    }.joinToString("")
    val sb = StringBuilder()
    var seenDot = false
    for (c in normalized) {
        when {
            c in '0'..'9' -> sb.append(c)
            // Only the first dot is kept, so "1.2.3" becomes "1.23"; letters and signs are
            // dropped.
            c == '.' && !seenDot -> {
                seenDot = true
                sb.append(c)
            }
        }
    }
    return sb.toString()
}

/**
 * The generated stock-count PDF's file name, e.g. "Net 2 يمني 2026-07-11 15-00-12.pdf".
 */
fun stockPdfFileName(
    networkName: String,
    categoryName: String,
    exportedAt: ZonedDateTime = ZonedDateTime.now(ZoneId.of("Asia/Aden")),
): String {
    // If both names are blank after trimming, the fixed fallback label is used.
    val networkCategory = "${networkName.trim()} ${categoryName.trim()}".trim().ifEmpty { "كروت" }
    // Characters that file systems often reject become '-', and runs of whitespace collapse to one
    // space.
    val safePart = networkCategory
        .replace(Regex("""[\\/:*?"<>|]"""), "-")
        .replace(Regex("\\s+"), " ")
    // The time uses hyphens instead of colons, and zero padding keeps names sorting in time order.
    val stamp = "%04d-%02d-%02d %02d-%02d-%02d".format(
        exportedAt.year,
        exportedAt.monthValue,
        exportedAt.dayOfMonth,
        exportedAt.hour,
        exportedAt.minute,
        exportedAt.second,
    )
    return "$safePart $stamp.pdf"
}
