/*
 * Exposes the owner app's base URL and theme as flows over the shared settings DataStore and
 * writes them back in normalized form. Writing the theme also removes the dark_mode key, so the
 * two keys cannot disagree.
 */
package com.caldalin.networks.owner.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import com.caldalin.networks.core.net.normalizeBaseUrl
import com.caldalin.networks.core.ui.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsStore(private val context: Context) {
    /**
     * A missing key gives an empty string, and trailing slashes are trimmed on every read, so a
     * stored "abc//" emits "abc".
     */
    val baseUrl: Flow<String> = context.ownerSettingsStore.data.map {
        (it[BASE_URL] ?: "").trimEnd('/')
    }
    /** وضع السمة مشتق من القيمة المخزّنة ومن مفتاح dark_mode إن وُجد. */
    val themeMode: Flow<String> =
        context.ownerSettingsStore.data.map { prefs ->
            ThemeMode.fromStored(prefs[THEME], prefs[DARK_MODE])
        }

    suspend fun setBaseUrl(value: String) {
        context.ownerSettingsStore.edit { it[BASE_URL] = normalizeBaseUrl(value) }
    }

    suspend fun setTheme(value: String) {
        context.ownerSettingsStore.edit {
            // Setting the theme and removing dark_mode happen in one edit transaction, so
            // afterwards fromStored always receives null for dark mode.
            it[THEME] = ThemeMode.normalize(value)
            it.remove(DARK_MODE)
        }
    }

    private companion object {
        val BASE_URL = stringPreferencesKey("base_url")
        val THEME = stringPreferencesKey("theme_mode")
        val DARK_MODE = booleanPreferencesKey("dark_mode")
    }
}
