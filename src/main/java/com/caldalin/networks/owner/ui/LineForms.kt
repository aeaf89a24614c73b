/*
 * Provides the owner's sheets for adding a line and adding a report time, along with the
 * formatting helpers they use. AddLineSheet keeps the kind choice, the digit input, a busy flag
 * and an error in remembered state. It shows either the free-period banner or a prorated charge
 * from proration, then passes the number and kind id to onAdd and waits for its done callback
 * before closing. AddTimeSheet turns the picker's hour and minute into zero-padded 24-hour text,
 * refuses text already in existing, and labels its button through clockLabel. serverAsset turns
 * server-relative paths into full URLs, and LineLogo draws an image inside a bordered tile.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.caldalin.networks.core.net.normalizeBaseUrl
import com.caldalin.networks.owner.data.LineKindOut
import com.caldalin.networks.owner.data.OwnerTime
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.ZonedDateTime

/**
 * Amount due for the rest of the current month, prorated by day (today
 * included), together with the remaining and total days of the month.
 */
internal fun proration(fee: String): Proration? {
    // A fee that amountOf cannot read yields null, and the sheet then shows no charge panel.
    val monthly = amountOf(fee) ?: return null
    val today = LocalDate.now(OwnerTime.zone)
    val daysInMonth = today.lengthOfMonth()
    // Today counts as a remaining day: in a 30-day month on the 21st, remaining is 30 - 21 + 1 =
    // 10, and on the 1st it is the whole month.
    val remaining = daysInMonth - today.dayOfMonth + 1
    // Multiplying before dividing keeps precision, and the quotient is rounded half-up to two
    // places: a fee of 60 over 10 of 30 days gives 20.00, and 50 over 7 of 31 days gives 350 / 31
    // = 11.29.
    val due = monthly.multiply(BigDecimal(remaining))
        .divide(BigDecimal(daysInMonth), 2, RoundingMode.HALF_UP)
    // toPlainString keeps the amount out of exponent notation before it is handed to money.
    return Proration(money(due.toPlainString()), remaining, daysInMonth)
}

/** "22:00" as 12-hour time ("10:00 م"). Unparseable input passes through. */
internal fun clockLabel(value: String): String {
    val parts = value.split(":")
    val hour = parts.getOrNull(0)?.toIntOrNull()
    val minute = parts.getOrNull(1)?.toIntOrNull()
    // Both parts must read as integers, so "9" has no minute part and comes back as is.
    if (hour == null || minute == null) return value
    val h12 = hour % 12
    // Hours 0 and 12 both map to 12, while the suffix follows the 24-hour value: "00:30" becomes
    // "12:30 ص" and "12:05" becomes "12:05 م".
    val h = if (h12 == 0) 12 else h12
    val part = if (hour < 12) "ص" else "م"
    return "%d:%02d %s".format(h, minute, part)
}

/** Resolve API-relative asset URLs (`/static/...`) against the configured
    server. Absolute URLs pass through; a blank path or server gives "". */
internal fun serverAsset(base: String, path: String): String = when {
    path.isBlank() -> ""
    // Either scheme prefix counts as already absolute, so the base is never consulted for such
    // paths.
    path.startsWith("http://") || path.startsWith("https://") -> path
    else -> {
        val b = normalizeBaseUrl(base)
        if (b.isBlank()) "" else b + if (path.startsWith("/")) path else "/$path"
    }
}

/**
 * Draws a fixed-size white rounded tile with a line-coloured border and fits the image inside it.
 * A blank url leaves the tile empty.
 */
@Composable
internal fun LineLogo(url: String, label: String, size: Dp = 46.dp) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier.size(size).clip(shape).background(Color.White)
            .border(1.dp, Owner.colors.line, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (url.isNotBlank()) {
            // The inset is 8% of size, about 3.7dp at the default 46dp, so the fitted image keeps
            // clear of the border.
            AsyncImage(
                model = url, contentDescription = label,
                modifier = Modifier.fillMaxSize().padding(size * 0.08f),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Add a line: pick the line kind, then enter the line's number.
 *
 * `onAdd` receives the number, the kind id and a completion callback
 * `(ok, message)`; the sheet closes only when it reports success.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun AddLineSheet(
    monthlyFee: String,
    kinds: List<LineKindOut>,
    serverUrl: String,
    onAdd: (mobileNumber: String, lineKindId: String, done: (Boolean, String?) -> Unit) -> Unit,
    freeUntil: String? = null,
    onDismiss: () -> Unit,
) {
    // Starts on the first kind. remember has no key, so a later change to kinds does not reset
    // this choice.
    val kind = remember { mutableStateOf(kinds.firstOrNull()?.id) }
    val mobile = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val numberFocus = remember { FocusRequester() }
    // Shown only when the line isn't free.
    val proration = remember(monthlyFee) { proration(monthlyFee) }

    // Looked up again on every recomposition, so a stored id that no longer appears in kinds
    // leaves nothing selected and the form invalid.
    val selectedKind = kinds.firstOrNull { it.id == kind.value }
    val mobileLen = mobile.value.length
    // The input filter already caps the length at 15, so this range mainly enforces the five-digit
    // minimum.
    val valid = mobileLen in 5..15 && selectedKind != null

    // Outside taps and back are ignored while a request is in flight, so the sheet cannot vanish
    // before done reports.
    ModalBottomSheet(
        onDismissRequest = { if (!busy.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Owner.colors.surface,
    ) {
        // imePadding keeps the field and the button above the keyboard, which opens together with
        // the sheet.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column {
                Text(
                    "إضافة خط",
                    color = Owner.colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    "اختر نوع الخط وأدخل رقمه.",
                    color = Owner.colors.muted, fontSize = 14.sp,
                )
            }

            // With no kinds, only a warning shows and selectedKind stays null, so the form can
            // never become valid.
            if (kinds.isEmpty()) {
                Banner("لا أنواع خطوط متاحة.", Tone.Warn)
            } else {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    kinds.forEach { k ->
                        KindChoices(
                            kind = k, selected = k.id == kind.value, serverUrl = serverUrl,
                            onClick = { kind.value = k.id },
                        )
                    }
                }
            }

            // Digits only, at most 15; the keyboard opens with the sheet.
            InputField(
                value = mobile.value,
                onValueChange = { mobile.value = it.filter(Char::isDigit).take(15); error.value = null },
                label = "رقم الخط",
                modifier = Modifier.focusRequester(numberFocus),
                leadingIcon = Icons.Rounded.PhoneIphone,
                keyboardType = KeyboardType.Number,
                autoOpen = true,
            )
            // Keyed on Unit, the focus request runs once when the sheet first enters composition,
            // not on each keystroke.
            LaunchedEffect(Unit) { requestNameFocus(numberFocus) }

            // A free period takes precedence. The prorated panel appears only when freeUntil is
            // null and the fee could be read.
            if (freeUntil != null) {
                Banner(
                    "الخط مجاني ويعمل فوراً، $freeUntil. " +
                        "بعدها يُطلب منك باقي الشهر ويتوقف حتى الدفع.",
                    Tone.Brand, icon = Icons.Rounded.Info,
                )
            } else if (proration != null) {
                Panel(
                    background = Owner.colors.raised,
                    bordered = false,
                    padding = PaddingValues(14.dp),
                ) { ProrationSummary(proration) }
            }

            // A failure reported with a null message clears the old error but shows no banner.
            error.value?.let { Banner(it, Tone.Negative) }

            PrimaryButton(
                text = "إضافة الخط",
                valid = valid,
                loading = busy.value,
                leadingIcon = Icons.Rounded.Add,
                onClick = {
                    val kindId = selectedKind?.id
                    if (kindId != null) {
                        // Clearing the error before the call hides a stale message while the new
                        // request runs. done resets busy in both outcomes, so after a failure the
                        // sheet can be dismissed again.
                        busy.value = true; error.value = null
                        // Close the sheet only on success; a failure keeps it
                        // open with the message shown inline.
                        onAdd(mobile.value, kindId) { ok, msg ->
                            busy.value = false
                            if (ok) onDismiss() else error.value = msg
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Add one report time to the schedule. A time already in the schedule is
 * refused inline.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddTimeSheet(
    existing: List<String>,
    onAdd: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered once, so the picker starts at the current hour and minute in OwnerTime.zone as of
    // when the sheet opened.
    val now = remember { ZonedDateTime.now(OwnerTime.zone) }
    val time = rememberTimePickerState(now.hour, now.minute, is24Hour = false)
    // Zero-padded 24-hour text, so 9:05 PM gives "21:05". The duplicate check is an exact string
    // match, so it finds only entries written in this same form.
    val picked = "%02d:%02d".format(time.hour, time.minute)
    val duplicate = picked in existing

    // Unlike AddLineSheet, there is no busy state, so dismissal is never blocked here.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Owner.colors.surface,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(Modifier.fillMaxWidth()) {
                Text(
                    "وقت التقرير",
                    color = Owner.colors.ink, fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "يُنشأ التقرير تلقائياً كل يوم في هذا الوقت بتوقيت عدن.",
                    color = Owner.colors.muted, fontSize = 14.sp,
                )
            }
            // The clock picker is laid out left-to-right even inside the
            // right-to-left sheet.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                TimePickerContent(time)
            }

            // picked is recomputed whenever the picker changes, so the warning appears and clears
            // as the user moves the time.
            if (duplicate) {
                Text(
                    "هذا الوقت مضاف مسبقاً.",
                    color = Owner.colors.warn, fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // The label shows the 12-hour form, so "21:05" appears as "9:05 م". onAdd runs before
            // onDismiss, so the time is handed over before the sheet closes.
            PrimaryButton(
                text = "إضافة ${clockLabel(picked)}",
                valid = !duplicate,
                leadingIcon = Icons.Rounded.Add,
                onClick = {
                    onAdd(picked)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
