/*
 * Small helpers for OTP resend timing and percent display formatting.
 */
package com.caldalin.networks.owner

import java.math.BigDecimal

/** Absolute epoch millis for a resend countdown of [seconds]; `0` when there is none. */
internal fun resendAt(seconds: Int): Long =
    if (seconds > 0) System.currentTimeMillis() + seconds * 1_000L else 0L

/** Normalizes a percent-markup value for display ("2.50" → "2.5"), falling back to the raw text. */
internal fun percentText(raw: String): String = runCatching {
    // Plain notation matters after stripping: "10" becomes 1E+1 but prints as "10". Unparseable
    // text throws and is caught.
    BigDecimal(raw.trim()).stripTrailingZeros().toPlainString()
}.getOrElse { raw }
