/*
 * Runs the PoS outlet search and loads the lines page for whichever network is selected in the
 * shared `_ui` state flow. Each repository call runs in `viewModelScope`, and its result is
 * written into `_ui` only while the same network is still selected. `loadLines` fetches a page and
 * hands it to `applyLines`. `applyLines` caches the page, picks which report to show, and tracks
 * the server's instant-report state through `generatingNetworkId` and `handledInstant`.
 * `searchPos` remembers the last successful search identity so that repeated non-forced calls do
 * nothing.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.describeApiDetail
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.LinesPageOut
import com.caldalin.networks.owner.data.OwnerRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part 11 of 15 of the OwnerViewModel class. This part holds the
// search for PoS outlets and the loading and applying of a network's lines,
// including the instant report state that goes with them.
// Members used here and declared in other parts:
//   private fun searchIdentity(): String
//   private fun followInstantReport(expectRunning: Boolean)
//   fun openLineReport(reportId: String)
class OwnerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the app's `Application` to be `NetworksApp`; any other type throws
     * `ClassCastException` when the view model is created.
     */
    private val repo: OwnerRepository = (application as NetworksApp).ownerRepository
    private val _ui = MutableStateFlow(OwnerUi())
    val ui: StateFlow<OwnerUi> = _ui

    // Identity of the last successful PoS search; a search that is not forced skips an unchanged identity.
    private var searchKey: String? = null

    // Last lines page read per network.
    private val linesCache = mutableMapOf<String, LinesPageOut>()
    private val lineReportCache = RecentReports()
    // Instant-report generation per network whose failure has already been shown.
    private val handledInstant = mutableMapOf<String, Int>()
    private var linesJob: Job? = null
    /**
     * Holds the network whose instant report was last seen as running. It is set on "running" and
     * cleared once that same network reports "done" or "failed".
     */
    private var generatingNetworkId: String? = null

    /** Searches the PoS outlets of the selected network. Without force, a search with an unchanged identity is skipped. */
    private fun searchPos(force: Boolean) {
        val id = _ui.value.selected?.id ?: return
        val q = _ui.value.posQuery
        val c = _ui.value.posCity
        val key = searchIdentity()
        // For example, if `searchIdentity()` returns the same key as the last successful search
        // and `force` is false, nothing is sent.
        if (!force && searchKey == key) return
        _ui.update { it.copy(refreshing = force, shelfScanResolved = !force) }
        viewModelScope.launch {
            try {
                val page = repo.searchPos(id, q, c)
                // The key is stored only after success, so a failed search is retried even when it
                // is not forced.
                searchKey = key
                _ui.update {
                    it.copy(posResults = page.outlets, posCities = page.cities, refreshing = false)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine is not shown as an error.
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e), refreshing = false) }
            }
        }
    }

    /** Load the lines page of the selected network. Without pull an already loaded page is kept; a new load cancels the previous one. */
    fun loadLines(pull: Boolean = false) {
        val id = _ui.value.selected?.id ?: return
        // When `pull` is false and a page is already loaded, the call does nothing; `retryLines`
        // depends on this.
        if (!pull && _ui.value.lines != null) return
        _ui.update {
            it.copy(
                linesLoading = !pull && it.lines == null,
                refreshing = pull,
            )
        }
        // Cancelling the previous job stops an older, slower response from overwriting a newer
        // page.
        linesJob?.cancel()
        linesJob = viewModelScope.launch {
            try {
                val out = repo.lines(id)
                // The page is cached even if the user switched networks meanwhile; `applyLines`
                // leaves the UI alone in that case.
                applyLines(id, out)
                if (_ui.value.selected?.id != id) return@launch
                // Keep the error that applyLines set for an instant-report failure it has just handled.
                val stateFailure = out.instant_state == "failed" && handledInstant[id] == out.instant_generation
                _ui.update {
                    it.copy(error = if (stateFailure) it.error else null, linesLoading = false, refreshing = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (_ui.value.selected?.id != id) return@launch
                _ui.update {
                    it.copy(error = uiMessage(e), linesLoading = false, refreshing = false)
                }
            }
        }
    }

    fun retryLines() = loadLines()

    /** Cache a lines page and, if its network is still selected, show it together with the chosen report and the instant report state. */
    private fun applyLines(networkId: String, page: LinesPageOut, showLatest: Boolean = false) {
        linesCache[networkId] = page
        page.latest?.let { lineReportCache.set(it.id, it) }
        if (_ui.value.selected?.id != networkId) return
        // Keep the shown report while it is still listed, otherwise fall back to the latest one.
        val current = _ui.value.lineReportId
        // Example: the shown report "r2" is still in `page.reports`, so it stays; if it has
        // dropped out, or `showLatest` is true, `page.latest?.id` is used.
        val lineReportId = current?.takeIf { !showLatest && page.reports.any { report -> report.id == it } }
            ?: page.latest?.id
        val body = lineReportId?.let { lineReportCache.get(it) }
        val generating = page.instant_state == "running"
        // Generation 0 never counts as a failure to show, and each failed generation is reported
        // only once per network.
        val instantFailure = page.instant_state == "failed" && page.instant_generation != 0 && handledInstant[networkId] != page.instant_generation
        if (generating) {
            generatingNetworkId = networkId
        } else if ((page.instant_state == "done" || page.instant_state == "failed") && generatingNetworkId == networkId) {
            generatingNetworkId = null
        }
        _ui.update {
            // A report requested for this network stays shown as generating while the server still reports idle.
            val staleClear = generatingNetworkId == networkId && it.generatingReport && page.instant_state == "idle"
            it.copy(
                lines = page,
                generatingReport = generating || staleClear,
                lineReport = body,
                lineReportId = lineReportId,
            )
        }
        // The chosen report is not cached yet, so fetch it.
        if (lineReportId != null && body == null && _ui.value.selected?.id == networkId) {
            openLineReport(lineReportId)
        }
        if (instantFailure) {
            // The generation is recorded before the error is shown, so later reloads with the same
            // failed generation stay quiet.
            handledInstant[networkId] = page.instant_generation
            _ui.update {
                it.copy(error = describeApiDetail(409, page.instant_error ?: "report_failed"))
            }
        }
        // Polling for the running report starts only while the Lines tab is open.
        if (generating && _ui.value.tab == OwnerTab.Lines) followInstantReport(expectRunning = true)
    }

}
