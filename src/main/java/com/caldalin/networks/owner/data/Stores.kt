/*
 * Declares the one preferences DataStore behind owner settings; the delegate gives every Context
 * in the process the same instance.
 */
package com.caldalin.networks.owner.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.ownerSettingsStore: DataStore<Preferences> by preferencesDataStore("t4l_owner_settings")
