/*
 * Shared surfaces of the owner screens: panels and the hero card, banners, empty and loading
 * states, section headers, info rows, badges, the top bar and the confirmation dialog.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.ScreenHeaderBackIcon
import com.caldalin.networks.core.ui.rateLimitText

/**
 * A rounded card. Callers name its inner padding `padding`, `pad` or `contentPadding`; the last
 * one given wins. With [onClick] the whole card takes the tap.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(16.dp),
    pad: PaddingValues = padding,
    contentPadding: PaddingValues = pad,
    background: Color = Owner.colors.surface,
    bordered: Boolean = true,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background)
            .then(if (bordered) Modifier.border(1.dp, Owner.colors.line, shape) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}

/** The brand-filled headline card; its content writes in white. */
@Composable
fun HeroCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Column(
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Owner.colors.hero)
                .padding(20.dp),
            content = content,
        )
    }
}

/** A small label and value box for use on a [HeroCard]. */
@Composable
fun HeroStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.15f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 1)
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, style = amountStyle)
    }
}

/** A tinted message line; nothing is drawn for a null message. */
@Composable
fun Banner(message: String?, tone: Tone, icon: ImageVector? = null) {
    if (message == null) return
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bg(tone))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = fg(tone))
            Spacer(Modifier.width(10.dp))
        }
        Text(message, color = fg(tone), fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}

/**
 * The error banner with a close button; while a retry deadline runs, its countdown
 * ([rateLimitText]) is shown under the error. Nothing shows once both are gone.
 */
@Composable
fun ErrorBanner(error: String?, retryUntilMillis: Long, onDismiss: () -> Unit) {
    val wait = rateLimitText(retryUntilMillis)
    if (error == null && wait == null) return
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Owner.colors.negativeSoft)
            .padding(start = 14.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(20.dp), tint = Owner.colors.negative)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            if (error != null) Text(error, color = Owner.colors.negative, fontSize = 13.sp)
            if (wait != null) Text(wait, color = Owner.colors.negative, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        IconButton(onClick = onDismiss) {
            Icon(Icons.Rounded.Close, "إغلاق", Modifier.size(18.dp), tint = Owner.colors.negative)
        }
    }
}

/** Centered placeholder of an empty list, with an optional action under the text. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String,
    action: @Composable ColumnScope.() -> Unit = {},
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconBadge(icon, Tone.Brand, size = 64.dp, shape = CircleShape)
        Spacer(Modifier.height(14.dp))
        Text(title, color = Owner.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = Owner.colors.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        action()
    }
}

/** An icon on its tone's soft fill. */
@Composable
fun IconBadge(icon: ImageVector, tone: Tone, size: Dp = 44.dp, shape: Shape = RoundedCornerShape(14.dp)) {
    Box(Modifier.size(size).clip(shape).background(bg(tone)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(size / 2), tint = fg(tone))
    }
}

/** Label at the start, value at the end. */
@Composable
fun InfoRow(label: String, value: String, valueColor: Color = Owner.colors.ink) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Owner.colors.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Text(value, color = valueColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}

/** A small rounded tag in a tone. */
@Composable
fun Pill(text: String, tone: Tone) {
    Text(
        text,
        color = fg(tone),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(CircleShape).background(bg(tone)).padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** A section title with its actions at the end; callers name the slot `trailing`, `action` or `actions`. */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
    action: @Composable RowScope.() -> Unit = trailing,
    actions: @Composable RowScope.() -> Unit = action,
) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = Owner.colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        actions()
    }
}

/** A spinner centered in the given space. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier.fillMaxSize()) {
    Box(modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(32.dp), color = Owner.colors.brand, strokeWidth = 3.dp)
    }
}

/** Screen title with the back button. */
@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { ScreenHeaderBackIcon() }
        Text(title, color = Owner.colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** A hairline in the palette's line colour. */
@Composable
fun Divider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, thickness = 1.dp, color = Owner.colors.line)
}

/** The trailing arrow of a tappable row (the idle form of BusyOrArrowIcon). */
@Composable
fun Chevron() {
    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Owner.colors.muted)
}

/** Asks before an action; the confirm text takes the tone's colour. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    tone: Tone = Tone.Brand,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body, color = Owner.colors.muted, fontSize = 14.sp) },
        confirmButton = { TextButton(onClick = onConfirm) { ConfirmDialogConfirmText(confirmLabel, tone) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        shape = RoundedCornerShape(24.dp),
        containerColor = Owner.colors.surface,
        titleContentColor = Owner.colors.ink,
    )
}

/** A circle with the first letter of the name. */
@Composable
fun Avatar(name: String, size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(Owner.colors.brandSoft), contentAlignment = Alignment.Center) {
        Text(
            name.trim().firstOrNull()?.toString() ?: "؟",
            color = Owner.colors.brandText,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
