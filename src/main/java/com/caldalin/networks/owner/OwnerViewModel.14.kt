/*
 * Holds the owner screen's state in one StateFlow, seeded from the org fields of AppSettings and
 * filled in by repository calls run in viewModelScope. Line reports and ledger pages are kept in
 * in-memory caches, so reopening one repaints at once and a network fetch happens only on a cache
 * miss. Results that arrive late are applied only if the user is still on the same report.
 * Failures other than cancellation become a pageError message plus a retryUntil time.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.LedgerPageOut
import com.caldalin.networks.owner.data.OwnerRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(app: Application) : AndroidViewModel(app) {
    private val store = AppSettings(app)
    private val repo = OwnerRepository(app, AppSettings(app))

    /**
     * Set only after repo.me() succeeds, so after a failed load the next ensureMe call tries
     * again.
     */
    private var meLoaded = false

    private val _ui = MutableStateFlow(
        OwnerUi(
            name = store.orgName,
            tagline = store.orgTagline,
            phone = store.orgPhone,
            email = store.orgEmail,
            address = store.orgAddress,
            cityState = store.orgCityState,
        )
    )
    val ui: StateFlow<OwnerUi> = _ui

    // Ledger pages keyed by ledgerKey(), so a repeat visit repaints from memory.
    private val ledgerCache = mutableMapOf<String, LedgerPageOut>()
    // Extra per-page state kept next to ledgerCache under the same key.
    private val ledgerExtra = mutableMapOf<String, Pair<String?, Boolean>>()

    // Fetched line reports by report id.
    private val lineReportCache = RecentReports()

    fun openLineReport(reportId: String) {
        // With no selected network there is no id to fetch with, so the call does nothing.
        val id = _ui.value.selected?.id ?: return
        val memory = lineReportCache[reportId]
        _ui.update {
            it.copy(
                lineReportId = reportId,
                lineReport = memory ?: it.lineReport,
                pageError = null, lineReportFailed = false, retryUntil = 0L,
            )
        }
        // Cache hit: the report is already shown and no request is made.
        if (memory != null) return
        viewModelScope.launch {
            try {
                val detail = repo.lineReport(id, reportId)
                lineReportCache[reportId] = detail
                _ui.update {
                    // The user may have opened another report while this one loaded, so a stale
                    // result is cached but not shown.
                    if (it.lineReportId == reportId) {
                        it.copy(lineReport = detail, pageError = null, lineReportFailed = false)
                    } else it
                }
            } catch (e: CancellationException) {
                // Rethrown so the coroutine still stops when viewModelScope is cancelled, instead
                // of being reported as a page error.
                throw e
            } catch (e: Exception) {
                // On failure, any report left over from the memory fallback is dropped unless its
                // id matches the one requested.
                _ui.update { current ->
                    if (current.lineReportId != reportId) current else current.copy(
                        pageError = uiMessage(e),
                        retryUntil = retryUntilMillis(e),
                        lineReport = current.lineReport?.takeIf { it.id == reportId },
                        lineReportFailed = true,
                    )
                }
            }
        }
    }

    internal fun ensureMe() { if (!meLoaded) loadMe() }

    private fun loadMe(force: Boolean = false) {
        if (!force && meLoaded) return
        // The busy flag turns on only for a forced reload or during a refresh, so the first silent
        // load shows no spinner.
        _ui.update { it.copy(meBusy = force || it.refreshing) }
        viewModelScope.launch {
            try {
                val me = repo.me(); meLoaded = true
                // profileLoaded turns true on both success and failure, so the screen stops
                // waiting either way.
                _ui.update { it.copy(meName = me.name, mePhone = me.phone_number, meBusy = false, profileLoaded = true) }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { _ui.update { it.copy(pageError = uiMessage(e), meBusy = false, profileLoaded = true) } }
        }
    }

    /** Key of the ledger currently shown: "networkId|channel|sorted,pos". */
    private fun ledgerKey(): String {
        val u = _ui.value
        return ledgerKey(u.selected?.id, u.ledgerChannel, u.ledgerPos)
    }

    /**
     * The pos set is sorted so that set order cannot change the key. For example, network "n1", no
     * channel and pos {"b","a"} give "n1|null|a,b".
     */
    private fun ledgerKey(networkId: String?, channel: String?, pos: Set<String>): String =
        "${networkId}|${channel}|${pos.sorted().joinToString(",")}"

    private fun showLedger(channel: String?, pos: Set<String>) {
        val org = _ui.value.selected?.id
        val k = ledgerKey(org, channel, pos)
        // Without a selected network the cache is not consulted.
        val cached = if (org != null) ledgerCache[k] else null
        if (cached != null) {
            val meta = ledgerExtra[k]
            _ui.update {
                // A page with no ledgerExtra entry shows no backup and ledgerOpenedForSync false.
                it.copy(
                    ledgerChannel = channel, ledger = cached.entries,
                    ledgerBalance = cached.balance, ledgerTotal = cached.total,
                    ledgerBackup = meta?.first,
                    ledgerOpenedForSync = meta?.second == true, ledgerLoading = false,
                    ledgerPos = pos,
                )
            }
        } else {
            // Clear the previous page while the new one loads.
            _ui.update {
                it.copy(
                    ledgerChannel = channel, ledger = emptyList(), ledgerBalance = null,
                    ledgerTotal = null, ledgerBackup = null,
                    ledgerOpenedForSync = false, ledgerLoading = org != null,
                    ledgerPos = pos,
                )
            }
            // With no network, the page stays empty and ledgerLoading stays false.
            if (org != null) loadLedger(reset = true)
        }
    }

    /** Shows the cached page for the current ledger key, or loads it. */
    private fun ensureLedger() {
        // The key is built from the channel and pos already in the UI state, whereas showLedger
        // builds it from new values.
        val key = ledgerKey()
        val cached = ledgerCache[key]
        if (cached != null) {
            val meta = ledgerExtra[key]
            _ui.update {
                it.copy(
                    ledger = cached.entries, ledgerBalance = cached.balance,
                    ledgerTotal = cached.total, ledgerBackup = meta?.first,
                    ledgerOpenedForSync = meta?.second == true, ledgerLoading = false,
                )
            }
            return
        }
        // On a miss, the current entries stay on screen while loadLedger runs, and no network
        // check is made here.
        loadLedger(reset = true)
    }

}
