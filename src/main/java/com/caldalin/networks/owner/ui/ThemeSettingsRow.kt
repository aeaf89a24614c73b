/*
 * Lays out an appearance and password section: a header showing the hint for the current theme,
 * the theme choices, a divider, then a password row. The theme string and onTheme callback come
 * from the caller, which holds that state, and the password row only raises the caller's confirm
 * flag.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.owner.OwnerUi

@Composable
private fun ThemeSettingsArea(theme: String, onTheme: (String) -> Unit, ui: OwnerUi, confirm: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(Icons.Rounded.DarkMode, Tone.Brand, 40.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text("المظهر", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Owner.colors.ink)
            Text(ThemeMode.hint(theme), fontSize = 12.sp, color = Owner.colors.muted)
        }
    }
    ThemeChoices(theme, onTheme, Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp))
    // The 70dp start inset equals the 16dp row padding plus the 40dp badge plus the 14dp spacer,
    // so the divider lines up with the title text.
    Divider(Modifier.padding(start = 70.dp))

    // The click sets confirm only while ui.busy is false, and the trailing icon reflects that same
    // busy state.
    SettingRow(Icons.Rounded.Key, "كلمة السر", "تغيير كلمة السر الخاصة بحسابك", { if (!ui.busy) confirm.value = true }, trailing = { BusyOrArrowIcon(ui) })
}
