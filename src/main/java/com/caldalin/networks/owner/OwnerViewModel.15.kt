/*
 * Keeps the owner screen's state in a single StateFlow and fills it from the repository. Ledger
 * pages are fetched in a coroutine, then either replace or extend the list and are stored in
 * per-key caches. Stock and import messages are shown and cleared again after a delay. Every
 * change goes through _ui.update, so each coroutine applies its edit to the latest state.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.LedgerPageOut
import com.caldalin.networks.owner.data.OwnerRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = OwnerRepository(application)
    private val _ui = MutableStateFlow(OwnerUi())
    val ui: StateFlow<OwnerUi> = _ui

    private var ledgerJob: Job? = null
    // In-memory ledger page cache keyed by network+channel+POS set.
    private val ledgerCache = mutableMapOf<String, LedgerPageOut>()
    // Next cursor and has-more flag for each cached ledger key.
    private val ledgerExtra = mutableMapOf<String, Pair<String?, Boolean>>()
    // Stock card's transient flash message: auto-clears so it doesn't linger.
    private var stockFlashJob: Job? = null
    private var importFlashJob: Job? = null

    /**
     * With reset, the first 25 entries are fetched with no cursor; otherwise the next 15 after the
     * stored cursor. With pull, the current entries stay visible and only the refreshing flag is
     * raised.
     */
    private fun loadLedger(reset: Boolean, pull: Boolean) {
        val networkId = _ui.value.selected?.id ?: return
        val state = _ui.value
        // Paging requests are dropped while a load runs or once no cursor remains, so the same
        // page is never requested twice.
        if (!reset && (state.ledgerLoading || !state.ledgerHasMore)) return
        val cursor = if (reset) null else state.ledgerCursor
        val limit = if (reset) 25 else 15
        val channel = state.ledgerChannel
        // The list is compared sorted later, so a POS set with the same ids in another order still
        // counts as unchanged.
        val posIds = state.ledgerPos.toList()
        val key = ledgerKey()
        // Only a reset cancels the running job, so an older page cannot arrive after the new first
        // page.
        if (reset) ledgerJob?.cancel()
        _ui.update {
            it.copy(
                error = null,
                ledgerEntries = if (reset && !pull) emptyList() else it.ledgerEntries,
                ledgerLoading = !pull,
                ledgerRefreshing = pull
            )
        }
        ledgerJob = viewModelScope.launch {
            try {
                val page = repo.ledger(networkId, channel, cursor, limit, posIds)
                _ui.update { current ->
                    // Drop the page if the channel, network or POS filter changed while it was loading.
                    if (current.ledgerChannel == channel &&
                        current.selected?.id == networkId &&
                        current.ledgerPos.toList().sorted() == posIds.sorted()
                    ) {
                        // Appending 15 entries to 25 gives 40, and the cache stores that combined
                        // list under the key.
                        val entries = if (reset) page.entries else current.ledgerEntries + page.entries
                        ledgerCache[key] = page.copy(entries = entries)
                        ledgerExtra[key] = page.next_cursor to (page.next_cursor != null)
                        // When appending, a null balance or total keeps the previous value, while
                        // a reset takes the page's values even when they are null.
                        current.copy(
                            ledgerEntries = entries,
                            ledgerBalance = if (reset) page.balance else page.balance ?: current.ledgerBalance,
                            ledgerTotal = if (reset) page.total else page.total ?: current.ledgerTotal,
                            ledgerCursor = page.next_cursor,
                            ledgerHasMore = page.next_cursor != null,
                            ledgerLoading = false,
                            ledgerRefreshing = false
                        )
                    } else {
                        // A stale page is discarded, but the flags still clear so the spinner
                        // stops.
                        current.copy(ledgerLoading = false, ledgerRefreshing = false)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled reset is not shown as an error.
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e), ledgerLoading = false, ledgerRefreshing = false) }
            }
        }
    }

    /**
     * The message clears after 4 s only if it is unchanged, and the previous timer is cancelled,
     * so a newer message keeps its full time.
     */
    private fun flashStock(text: String) {
        _ui.update { it.copy(stockMessage = text) }
        stockFlashJob?.cancel()
        stockFlashJob = viewModelScope.launch {
            delay(4000L)
            _ui.update { if (it.stockMessage == text) it.copy(stockMessage = null) else it }
        }
    }

    /**
     * Works like flashStock, but for importResult.
     */
    private fun flashImport(text: String) {
        _ui.update { it.copy(importResult = text) }
        importFlashJob?.cancel()
        importFlashJob = viewModelScope.launch {
            delay(4000L)
            _ui.update { if (it.importResult == text) it.copy(importResult = null) else it }
        }
    }
}
