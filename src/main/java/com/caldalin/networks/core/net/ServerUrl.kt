/*
 * Picks the base URL for network calls: a fixed LAN address in debug, otherwise a Firebase Remote
 * Config value. Settings and defaults are awaited before the fetch, so the default is in place
 * even when fetching fails. Each Firebase Task is turned into a suspend call by the private await
 * extension.
 */
package com.caldalin.networks.core.net

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Debug builds connect to the LAN dev server. */
const val DEBUG_SERVER_URL = "http://192.168.8.166:8000"
const val PRODUCTION_SERVER_URL = "https://api.example"

/**
 * Used both to seed the default and to read the value back, so both steps always use the same
 * parameter name.
 */
const val SERVER_URL_REMOTE_KEY = "server_base_url"

/**
 * Resolves the server base URL. Debug builds point at the LAN dev server and
 * never consult Remote Config. Release builds read [SERVER_URL_REMOTE_KEY]
 * from Firebase Remote Config, with [PRODUCTION_SERVER_URL] as its default;
 * a failed fetch is ignored, and an empty normalized value falls back to
 * [PRODUCTION_SERVER_URL].
 */
suspend fun resolveServerBaseUrl(debug: Boolean): String {
    if (debug) return DEBUG_SERVER_URL

    val remoteConfig = FirebaseRemoteConfig.getInstance()
    // Fetches made within an hour of the last one are served from Remote Config's cache rather
    // than the network.
    remoteConfig.setConfigSettingsAsync(
        FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3_600).build(),
    ).await()
    remoteConfig.setDefaultsAsync(
        mapOf(SERVER_URL_REMOTE_KEY to PRODUCTION_SERVER_URL),
    ).await()

    // A failed fetch leaves the last activated value or the default in place.
    runCatching { remoteConfig.fetchAndActivate().await() }

    return remoteConfig.getString(SERVER_URL_REMOTE_KEY).normalizeBaseUrl()
        .ifEmpty { PRODUCTION_SERVER_URL }
}

/** Awaits a Firebase [Task]. */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    // Failures resume the caller with the exception; only the fetchAndActivate call is wrapped in
    // runCatching, so a failure while applying settings or defaults propagates.
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled Task cancels the waiting coroutine instead of resuming it with a value.
    addOnCanceledListener { cont.cancel() }
}
