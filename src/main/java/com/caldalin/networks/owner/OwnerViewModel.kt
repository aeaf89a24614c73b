/*
 * Holds the owner app's screen state and the session's per-account caches, exposing one immutable
 * OwnerUi stream plus the repository's token, networks and theme flows. Every token change resets
 * caches and UI through onSignedOut, keeping only the server URL, phone, password note and support
 * line. The first non-null token triggers a single networks load whose error and retry deadline
 * land in the UI unless the session has ended. Typing a server URL clears the shown WhatsApp line
 * and starts a debounced fetch for it, which is dropped if the URL changed meanwhile.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.SessionExpired
import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.DashboardOut
import com.caldalin.networks.owner.data.LedgerPageOut
import com.caldalin.networks.owner.data.LinesPageOut
import com.caldalin.networks.owner.data.NetworkOut
import com.caldalin.networks.owner.data.PosActivityPage
import com.caldalin.networks.owner.data.PosDetail
import com.caldalin.networks.owner.data.PosOutlet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = (application as OwnerApp).repository

    private val _ui = MutableStateFlow(OwnerUi())
    val ui: StateFlow<OwnerUi> = _ui.asStateFlow()
    val themeMode: StateFlow<String> = repo.themeMode
    /** The session token (null = signed out). */
    val token: MutableStateFlow<String?> = repo.token
    val networks: MutableStateFlow<List<NetworkOut>> = repo.networks

    private var activityJob: Job? = null
    private var clearPhoneOnSignOut = false
    private var dashJob: Job? = null
    /**
     * Cleared together with reportWatchJob when the account switches.
     */
    private var generatingNetworkId: String? = null
    private var importFlashJob: Job? = null
    private var ledgerJob: Job? = null
    private var linesJob: Job? = null
    private var meLoaded = false
    private var reportWatchJob: Job? = null
    private var salesJob: Job? = null
    private var searchKey: String? = null
    private var signOutNote: String? = null
    private var signedIn = false
    private var stockFlashJob: Job? = null

    private val handledInstant = mutableMapOf<String, Int>()
    private val dashboards = mutableMapOf<String, DashboardOut>()
    private val linkedCache = mutableMapOf<String, List<PosOutlet>>()
    private val detailCache = mutableMapOf<String, PosDetail>()
    private val activityCache = mutableMapOf<String, PosActivityPage>()
    private val ledgerCache = mutableMapOf<String, LedgerPageOut>()
    private val ledgerExtra = mutableMapOf<String, Pair<String, Boolean>>()
    private val linesCache = mutableMapOf<String, LinesPageOut>()
    private val lineReportCache = RecentReports()

    init {
        viewModelScope.launch {
            repo.baseUrl.collect {
                repo.watchLatestHealth(viewModelScope)
                ensureMe()
            }
        }
        // A StateFlow replays its current value to a new collector, so this reset also runs once
        // at start-up, then again for every distinct token value, sign-in included.
        viewModelScope.launch { token.collect { onSignedOut() } }
        viewModelScope.launch {
            // Load networks once a token exists, then publish the outcome unless the session is gone.
            token.filterNotNull().first()
            val e = runCatching { repo.refreshNetworks() }.exceptionOrNull()
            // Rethrown so that clearing the view model stops this coroutine instead of reporting
            // the cancellation as a load error.
            if (e is CancellationException) throw e
            if (e is SessionExpired || repo.token.value == null) return@launch
            _ui.update {
                it.copy(
                    error = e?.let { failure -> uiMessage(failure) },
                    networksLoaded = true,
                    retryUntilMillis = if (e != null) retryUntilMillis(e) else 0L,
                )
            }
            ensureMe()
        }
    }

    // session switch = account switch: a different user must never see the previous user's
    // cached KPIs, pos or ledgers; the server URL and support line are kept.
    private fun onSignedOut() {
        // A running generate never survives an account switch.
        reportWatchJob?.cancel(); reportWatchJob = null; generatingNetworkId = null
        // The rest of this method restores the fields below; the server URL itself lives in _ui
        // and survives.
        meLoaded = false; searchKey = null
        handledInstant.clear(); dashboards.clear(); linkedCache.clear(); detailCache.clear(); activityCache.clear(); activityJob?.cancel()
        ledgerCache.clear(); ledgerExtra.clear(); linesCache.clear(); lineReportCache.clear()
        // The phone is kept unless a deliberate sign-out asked to clear it.
        val phone = if (clearPhoneOnSignOut) "" else _ui.value.phone
        val passwordNote = signOutNote ?: _ui.value.passwordNote
        clearPhoneOnSignOut = false; signOutNote = null
        _ui.update { OwnerUi(url = it.url, phone = phone, passwordNote = passwordNote, supportWhatsapp = it.supportWhatsapp) }
    }

    /**
     * The retry deadline is cleared with the message, so no countdown outlives a dismissed error.
     */
    fun dismissError() = _ui.update { it.copy(error = null, retryUntilMillis = 0L) }

    /** The shop's WhatsApp line for the typed URL.
     * Debounced + raced-by-URL so a fast edit can't pair url A with shop B's line. */
    private var supportJob: Job? = null
    private fun refreshSupport(raw: String) {
        supportJob?.cancel()
        val base = raw.trim()
        if (base.isEmpty()) return
        supportJob = viewModelScope.launch {
            delay(400)
            // The URL is compared again after the wait and again after the fetch, since either
            // step can finish after the user has edited it.
            if (_ui.value.url.trim() != base) return@launch
            val wa = try {
                repo.supportWhatsapp(base)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the line stays empty, as setUrl blanked it before this fetch started.
                return@launch
            }
            if (_ui.value.url.trim() == base) _ui.update { it.copy(supportWhatsapp = wa) }
        }
    }

    fun setUrl(value: String) {
        // Compared trimmed, so adding or removing surrounding spaces neither clears the shown line
        // nor starts a new fetch.
        val changed = value.trim() != _ui.value.url.trim()
        _ui.update { it.copy(url = value, supportWhatsapp = if (changed) "" else it.supportWhatsapp) }
        if (changed) refreshSupport(value)
    }
    fun setPhone(value: String) = _ui.update { it.copy(phone = value) }
    fun setPassword(value: String) = _ui.update { it.copy(password = value) }
}
