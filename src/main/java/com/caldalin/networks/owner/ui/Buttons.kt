/*
 * Shared buttons of the owner screens: the filled primary button, the tonal and ghost buttons, and
 * the support chat button. Callers name the caption `text` or `label` and the icon `icon` or
 * `leadingIcon`; both names are accepted.
 */
package com.caldalin.networks.owner.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.whatsappUri

private val ButtonShape = RoundedCornerShape(16.dp)

/**
 * The main action. It is disabled unless [enabled] and [valid], and while [loading] it shows a
 * spinner instead of its caption.
 */
@Composable
fun PrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valid: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    height: Dp = 52.dp,
    danger: Boolean = false,
    label: String = text,
    leadingIcon: ImageVector? = icon,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled && valid && !loading,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (danger) Owner.colors.negative else Owner.colors.brand,
            contentColor = Color.White,
        ),
        contentPadding = PaddingValues(horizontal = 20.dp),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            ButtonCaption(label, leadingIcon)
        }
    }
}

/** A secondary action on its tone's soft fill. */
@Composable
fun TonalButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    height: Dp = 48.dp,
    tone: Tone = Tone.Brand,
    label: String = text,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(containerColor = bg(tone), contentColor = fg(tone)),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) { ButtonCaption(label, icon) }
}

/** A quiet outlined action, as for logging out. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    tone: Tone = Tone.Brand,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = ButtonShape,
        border = BorderStroke(1.dp, Owner.colors.line),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = fg(tone)),
    ) { ButtonCaption(text, icon) }
}

/** Opens a WhatsApp chat with the support number; hidden while the number is unusable. */
@Composable
fun SupportChatButton(number: String, modifier: Modifier = Modifier) {
    val uri = whatsappUri(number) ?: return
    val context = LocalContext.current
    TonalButton(
        text = "تواصل مع الدعم عبر واتساب",
        onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) } },
        modifier = modifier,
        icon = Icons.Rounded.SupportAgent,
        tone = Tone.Positive,
    )
}

@Composable
private fun ButtonCaption(label: String, icon: ImageVector?) {
    if (icon != null) {
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}
