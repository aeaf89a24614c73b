/*
 * Shared helpers of the owner screens: the tone colours, the amount text style, parsing and
 * formatting of money amounts, and the bleed modifier for rows that run to the screen edges.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset
import com.caldalin.networks.owner.percentText
import com.caldalin.networks.stock.formatAmount
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Text and icon colour of a tone. */
@Composable
fun fg(tone: Tone): Color = when (tone) {
    Tone.Brand -> Owner.colors.brandText
    Tone.Positive -> Owner.colors.positive
    Tone.Negative -> Owner.colors.negative
    Tone.Warn -> Owner.colors.warn
    Tone.Neutral -> Owner.colors.inkSoft
}

/** Soft fill behind a tone's text or icon. */
@Composable
internal fun bg(tone: Tone): Color = when (tone) {
    Tone.Brand -> Owner.colors.brandSoft
    Tone.Positive -> Owner.colors.positiveSoft
    Tone.Negative -> Owner.colors.negativeSoft
    Tone.Warn -> Owner.colors.warnSoft
    Tone.Neutral -> Owner.colors.raised
}

/** Amounts keep left-to-right digits and signs inside the Arabic layout, with even-width digits. */
val amountStyle = TextStyle(textDirection = TextDirection.Ltr, fontFeatureSettings = "tnum")

/** A server or typed amount as a number; zero and negatives included, null when unreadable. */
fun amountOf(raw: String?): BigDecimal? = raw?.trim()?.toBigDecimalOrNull()

/** An amount for display without trailing zeros ("12.50" -> "12.5"); unreadable text as it is. */
fun money(raw: String): String = amountOf(raw)?.let { formatAmount(it) } ?: raw

/** A percent or plain amount without trailing zeros ("2.50" -> "2.5"). */
fun plainAmount(raw: String): String = percentText(raw)

/** Thousands separated, at most two decimals: 12345.5 -> "12,345.5". */
fun BigDecimal.grouped(): String = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(this)

/** A balance: grouped, with a minus sign when negative. */
fun balanceMoney(value: BigDecimal): String = value.grouped()

/** A ledger amount with its sign: "+50", "-20", "0". */
fun signedMoney(value: BigDecimal): String = if (value.signum() > 0) "+${value.grouped()}" else value.grouped()

/** Widens the content by [padding] on both sides, cancelling the parent's horizontal padding. */
fun Modifier.bleed(padding: Dp): Modifier = layout { measurable, constraints ->
    val px = padding.roundToPx()
    val placeable = measurable.measure(constraints.offset(horizontal = 2 * px))
    layout((placeable.width - 2 * px).coerceAtLeast(0), placeable.height) { placeable.place(-px, 0) }
}

/** The same, in the call form `bleed(m = Modifier, padding = 16.dp)`. */
@JvmName("bleedOf")
fun bleed(m: Modifier, padding: Dp): Modifier = m.bleed(padding)
