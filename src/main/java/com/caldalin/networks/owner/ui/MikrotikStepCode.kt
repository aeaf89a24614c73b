/*
 * Renders the code string of a MikrotikStepOut as a full-width, rounded, bordered block of
 * monospaced text.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldalin.networks.owner.data.MikrotikStepOut

@Composable
internal fun MikrotikStepCode(step: MikrotikStepOut) {
    // Modifier order matters: clip comes before background so the fill follows the 12dp rounded
    // corners, the border reuses that same shape, and padding comes last so the 12dp gap sits
    // inside the border.
    Text(text = step.code, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Owner.colors.raised).border(1.dp, Owner.colors.line, RoundedCornerShape(12.dp)).padding(12.dp), color = Owner.colors.ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp)
}
