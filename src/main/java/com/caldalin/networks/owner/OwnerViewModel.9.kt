/*
 * Holds the owner screen's state in one OwnerUi flow and runs repository calls for the selected
 * network in viewModelScope. The paged POS activity feed is loaded by loadPosActivity: a reset
 * load cancels any load in flight, clears or keeps the list, and fetches 25 entries. Later pages
 * fetch 15 entries each from the stored cursor. The save actions (margin, widget colour, category
 * POS, POS request) each reload data after a successful call. Any failure is shown through the
 * error field.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.OwnerRepository
import com.caldalin.networks.owner.data.PosActivityPage
import com.caldalin.networks.owner.data.PosOutlet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the running activity load so a reset can cancel it before starting over.
     */
    private var activityJob: Job? = null
    private var searchKey: String? = null
    private val repo = OwnerRepository(application)
    private val _ui = MutableStateFlow(OwnerUi())

    /** Last loaded activity page per "networkId|posId". */
    private val activityCache = mutableMapOf<String, PosActivityPage>()

    /**
     * Returns without loading when no network is selected or no POS detail is open.
     */
    fun loadMorePosActivity() {
        val networkId = _ui.value.selected?.id ?: return
        val posId = _ui.value.posDetail?.id ?: return
        loadPosActivity(networkId, posId, reset = false)
    }

    private fun loadPosActivity(networkId: String, posId: String, reset: Boolean, pull: Boolean = false) {
        val current = _ui.value
        // Paging requests are dropped while a load is running or after the last page, so repeated
        // scroll triggers do not stack up requests.
        if (!reset && (current.posActivityLoading || !current.posActivityHasMore)) return
        val cursor = if (reset) null else current.posActivityCursor
        // The first page fetches 25 entries and each later page fetches 15, starting from the
        // saved cursor.
        val limit = if (reset) 25 else 15
        val key = "$networkId|$posId"
        // Cancelling first keeps an earlier, slower load from applying its page after this reset.
        if (reset) activityJob?.cancel()
        // A pull refresh keeps the shown entries until the new page arrives.
        _ui.update {
            it.copy(
                error = null,
                posActivity = if (reset && !pull) emptyList() else it.posActivity,
                posActivityHasMore = if (reset) false else it.posActivityHasMore,
                posActivityLoading = !pull,
                posActivityRefreshing = pull,
            )
        }
        activityJob = viewModelScope.launch {
            try {
                val page = repo.posActivity(networkId, posId, cursor, limit)
                _ui.update { ui ->
                    // Only apply the page if the same POS is still open.
                    if (ui.selected?.id == networkId && ui.posDetail?.id == posId) {
                        // On a later page, 25 shown entries plus 15 fetched give 40 entries.
                        val entries = if (reset) page.entries else ui.posActivity + page.entries
                        // The cache stores the combined list, not just the fetched page.
                        activityCache[key] = page.copy(entries = entries)
                        ui.copy(
                            posActivity = entries,
                            posActivityCursor = page.next_cursor,
                            posActivityHasMore = page.next_cursor != null,
                            posActivityLoading = false,
                            posActivityRefreshing = false,
                        )
                    } else {
                        // A response for a network or POS that is no longer open only clears the
                        // progress flags.
                        ui.copy(posActivityLoading = false, posActivityRefreshing = false)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled load is not reported as an error.
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(error = uiMessage(e), posActivityLoading = false, posActivityRefreshing = false)
                }
            }
        }
    }

    fun closePosDetail() {
        _ui.update { it.copy(posDetail = null) }
    }

    fun savePosMargin() {
        val networkId = _ui.value.selected?.id ?: return
        viewModelScope.launch {
            try {
                // Reads posMargin when the coroutine runs and trims surrounding whitespace before
                // saving.
                repo.setPosMargin(networkId, _ui.value.posMargin.trim())
                loadDashboard()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }

    fun setWidgetColor(color: String) {
        val networkId = _ui.value.selected?.id ?: return
        viewModelScope.launch {
            try {
                repo.setWidgetColor(networkId, color)
                loadDashboard()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }

    fun saveCategoryPos(categoryId: String, mode: String, value: String) {
        val networkId = _ui.value.selected?.id ?: return
        viewModelScope.launch {
            try {
                repo.saveCategoryPos(networkId, categoryId, mode, value)
                loadDashboard()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }

    fun requestPos(outlet: PosOutlet) {
        val networkId = _ui.value.selected?.id ?: return
        viewModelScope.launch {
            try {
                repo.requestPos(networkId, outlet.id)
                // After a successful request, searchKey is cleared, then the POS search and the
                // linked POS list are reloaded in that order.
                searchKey = null
                searchPos(true)
                loadLinkedPos(true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }
}
