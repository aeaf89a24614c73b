/*
 * The device's ANDROID_ID, sent at sign-in and sign-up; empty when the system has none.
 */
package com.caldalin.networks.core.net

import android.content.Context
import android.provider.Settings

fun androidDeviceId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
