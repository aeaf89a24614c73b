/*
 * Holds the owner screen's state as one OwnerUi snapshot in a StateFlow, and every change copies
 * that snapshot. Sales loading reads the selected network and period, cancels any earlier request,
 * then writes either the result or an error message. Opening a point of sale is served from two
 * caches keyed by network and POS id when both hold an entry; otherwise the detail is fetched,
 * cached and shown, and then its activity is loaded. Opening the search panel compares the stored
 * searchKey with the current filter identity to decide whether to search again.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.OwnerRepository
import com.caldalin.networks.owner.data.OwnerTime
import com.caldalin.networks.owner.data.PosActivityPage
import com.caldalin.networks.owner.data.PosDetail
import com.caldalin.networks.owner.data.PosOutlet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = OwnerRepository()

    private val _ui = MutableStateFlow(OwnerUi())
    /**
     * Identity of the filters behind the held search results; openPosSearch skips a new search
     * while this equals searchIdentity().
     */
    private var searchKey: String? = null
    // Detail and activity of each opened POS, keyed by "networkId|posId".
    private val detailCache = mutableMapOf<String, PosDetail>()
    /**
     * Keyed like detailCache. A warm open needs an entry in both caches, so a POS whose detail is
     * cached but whose activity is not is fetched again.
     */
    private val activityCache = mutableMapOf<String, PosActivityPage>()
    // ── Sales tab ──
    private var salesJob: Job? = null

    private fun loadSales() {
        // Returns quietly with no selected network or no network id, so no spinner is shown.
        val net = _ui.value.selected ?: return
        val nid = net.id ?: return
        val (start, end) = OwnerTime.salesRange(_ui.value.salesPeriod)
        // Cancel the prior call so a range switch mid-flight can't let the old
        // rollup overwrite the new one (latest request wins).
        salesJob?.cancel()
        _ui.update { it.copy(salesLoading = true) }
        salesJob = viewModelScope.launch {
            try {
                val sales = repo.sales(nid, start, end)
                _ui.update { it.copy(salesLoading = false, sales = sales) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(salesLoading = false, error = uiMessage(e)) }
            }
        }
    }

    // ── Point-of-sale markup ──
    fun setPosMarginText(value: String) = _ui.update { it.copy(posMarginText = value) }

    fun setPosQuery(value: String) {
        _ui.update { it.copy(posQuery = value) }
        // Each query edit starts a search right away.
        searchPos()
    }
    fun setPosCity(value: String) {
        _ui.update { it.copy(posCity = value) }
        searchPos()
    }

    /** Open the switch-POS search panel; refreshes results only if the
     *  filters changed since the last fetch (otherwise the held results are
     *  still current). Closing keeps the results cached. */
    fun openPosSearch() {
        // Clearing posDetail lets the search panel replace the detail view.
        _ui.update { it.copy(posSearchOpen = true, posDetail = null) }
        if (searchKey == searchIdentity()) return
        searchPos()
    }

    /** Dismiss the switch panel — cheap, and keeps the results cached. */
    fun closePosSearch() = _ui.update { it.copy(posSearchOpen = false) }

    fun openPosDetail(outlet: PosOutlet) {
        val nid = _ui.value.selected?.id ?: return
        // A POS "p7" in network "n1" is keyed as "n1|p7".
        val key = nid + "|" + outlet.id
        val cachedDetail = detailCache[key]
        val cachedActivity = activityCache[key]
        if (cachedDetail != null && cachedActivity != null) {
            // Warm run: show cached content INSTANTLY (no spinner) and open
            // with no fetch at all.
            _ui.update {
                it.copy(
                    error = null,
                    posSearchOpen = false,
                    posDetail = cachedDetail,
                    posActivity = cachedActivity.entries,
                    posActivityCursor = cachedActivity.next_cursor,
                    posActivityHasMore = cachedActivity.next_cursor != null,
                    posActivityLoading = false,
                )
            }
            return
        }
        // First open of this POS: spinner, then fetch and cache the result;
        // later opens render from the cache above.
        _ui.update {
            // Activity is emptied so the previous POS's entries don't show under the new spinner.
            it.copy(
                posDetailLoading = true, error = null, posSearchOpen = false,
                posActivity = emptyList(),
                posActivityCursor = null, posActivityHasMore = false,
            )
        }
        // pull = false, so the open shows the full-screen spinner, not the refresh indicator.
        viewModelScope.launch { fetchPosDetail(nid, outlet.id, pull = false) }
    }

    /** Re-fetch the open POS detail and its activity from the server as a
     *  pull refresh. */
    private fun reloadPosDetail() {
        val nid = _ui.value.selected?.id ?: return
        val pid = _ui.value.posDetail?.id ?: return
        viewModelScope.launch { fetchPosDetail(nid, pid, pull = true) }
    }

    /** Fetch the detail, cache it, render it and then load the activity.
     *  [pull] flags posDetailRefreshing for an in-place refresh. */
    private suspend fun fetchPosDetail(networkId: String, posId: String, pull: Boolean) {
        // On success this flag is set to pull again, so only the failure path below clears it.
        _ui.update { it.copy(posDetailRefreshing = pull) }
        try {
            val detail = repo.posDetail(networkId, posId)
            // Only the detail is cached here; the warm path also needs the activity cache to hold
            // this key.
            detailCache[networkId + "|" + posId] = detail
            _ui.update {
                it.copy(
                    error = null,
                    posSearchOpen = false,
                    posDetail = detail,
                    posDetailRefreshing = pull,
                    posDetailLoading = false,
                )
            }
            // reset = true restarts activity paging from the first page.
            loadPosActivity(networkId, posId, reset = true, pull = pull)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Leaves posDetail as it was, so a failed pull refresh keeps the old detail visible
            // along with the error.
            _ui.update {
                it.copy(
                    error = uiMessage(e),
                    posDetailRefreshing = false,
                    posDetailLoading = false,
                )
            }
        }
    }

}
