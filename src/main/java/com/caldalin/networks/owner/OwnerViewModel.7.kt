/*
 * Holds the owner screen state in one StateFlow and turns user actions on the selected network
 * (adding or deleting categories, importing cards, extracting stock before deletion, signing out)
 * into repository calls. Each action reads the selected network id from the current state, returns
 * early when none is selected, then runs in viewModelScope. A successful change calls
 * loadDashboard so the screen follows the server. Failures become an error message in the state,
 * while CancellationException is rethrown so cancelled jobs stop.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.DashboardOut
import com.caldalin.networks.owner.data.NetworkOut
import com.caldalin.networks.owner.data.OwnerRepository
import com.caldalin.networks.stock.CategoryStockTake
import com.caldalin.networks.stock.parseCardLines
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class OwnerViewModel @Inject constructor(
    application: Application,
    internal val repo: OwnerRepository,
) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(OwnerUi())
    val ui: StateFlow<OwnerUi> = _ui.asStateFlow()
    /**
     * Cache of the last loaded dashboard per network id; only loadDashboard writes it, and
     * ensureDashboard reads it to skip a fetch when switching back to a network.
     */
    private val dashboards = mutableMapOf<String, DashboardOut>()
    /**
     * The dashboard load in flight; loadDashboard cancels it before starting another, so an older
     * response cannot overwrite a newer one.
     */
    private var dashJob: Job? = null
    private var clearPhoneOnSignOut = false
    private var importFlashJob: Job? = null

    fun addCategory(name: String, price: String) {
        val networkId = _ui.value.selected?.id ?: return
        // A blank price falls back to the category name
        val itemPrice = price.ifBlank { name }
        viewModelScope.launch {
            try {
                // Only itemPrice is sent, so name reaches the repository only when price is blank.
                repo.addCategory(networkId, itemPrice)
                flashStock("أُضيفت الفئة")
                loadDashboard()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }

    fun deleteCategories(ids: List<String>) {
        val networkId = _ui.value.selected?.id ?: return
        viewModelScope.launch {
            // Deletes run concurrently, and runCatching keeps one failure from failing the others;
            // each yields a pair of success and cards removed.
            val results = ids.map { categoryId ->
                async {
                    val r = runCatching { repo.deleteCategory(networkId, categoryId) }
                    r.isSuccess to (r.getOrNull()?.cards_deleted ?: 0)
                }
            }.awaitAll()
            // A failed delete counts as not deleted and adds 0 cards, so three ids with one
            // failure and 4 plus 6 cards give 2 deleted and 10 cards.
            val deleted = results.count { it.first }
            val cardsDeleted = results.sumOf { it.second }
            flashStock("حُذفت $deleted فئة · $cardsDeleted بطاقة")
            loadDashboard()
        }
    }

    fun extractThenDelete(
        ids: List<String>,
        onReady: (List<CategoryStockTake>) -> Unit,
    ) {
        val networkId = _ui.value.selected?.id ?: return
        // Taken before launching, so the merge uses the categories shown when the action started,
        // or an empty map if no dashboard is loaded.
        val capsByCategoryId = _ui.value.dashboard?.categories?.associateBy { it.id }.orEmpty()
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, extracting = true, error = null) }
            try {
                val takes = repo.stockTake(networkId, ids)
                val merged = mergeStockTakesForDelete(listOf(takes), ids, capsByCategoryId)
                // onReady runs only when the stock take succeeds; on failure only the error is
                // set.
                onReady(merged)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            } finally {
                // Runs on success, failure and cancellation, so the busy and extracting flags are
                // always cleared.
                _ui.update { it.copy(busy = false, extracting = false) }
            }
        }
    }

    fun importCards(categoryId: String, text: String) {
        val networkId = _ui.value.selected?.id ?: return
        // Only unsold usernames of this category count as already present
        val existing = _ui.value.dashboard?.cards
            ?.filter { it.category_id == categoryId && !it.sold }
            ?.map { it.username }?.toSet() ?: emptySet()
        // Lines are split into accepted, already known and malformed; only accepted lines are
        // sent, one "username password" per line.
        val classified = parseCardLines(text, existing)
        val accepted = classified.accepted.joinToString("\n") { "${it.username} ${it.password}" }
        viewModelScope.launch {
            try {
                val r = repo.importCards(networkId, categoryId, accepted)
                val sold = r.skipped_sold_usernames.size
                val known = classified.known.size
                val bad = classified.malformed.size
                // Server counts (added, refreshed, skipped sold usernames) are combined with the
                // local counts of known and malformed lines.
                val (state, text0, detail) = importOutcome(
                    added = r.added, refreshed = r.refreshed,
                    soldReceipts = sold, known = known, malformed = bad,
                )
                loadDashboard()
                showImportResult(ImportResult(state, text0, detail))
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // On failure the message reports how many valid lines were not added, with the
                // error as detail.
                showImportResult(
                    ImportResult(
                        ImportState.ERROR,
                        "${classified.accepted.size} بطاقة" + " سليمة لم تُضف",
                        uiMessage(e),
                    ),
                )
            }
        }
    }

    fun clearImportResult() {
        // Cancels any pending job tied to the current import result before the result is cleared.
        importFlashJob?.cancel()
        _ui.update { it.copy(importResult = null) }
    }

    fun logout() {
        clearPhoneOnSignOut = true
        viewModelScope.launch {
            repo.logout()
            // onSignedOut runs only when the repository token is null after logout.
            if (repo.token.value == null) onSignedOut()
        }
    }

    private fun ensureDashboard() {
        val netId = _ui.value.selected?.id ?: return
        val dash = dashboards[netId]
        if (dash == null) {
            loadDashboard()
            return
        }
        // The cached dashboard is swapped in only when the one shown belongs to another network,
        // so the same network is not emitted again.
        if (_ui.value.dashboard?.network?.id != netId) {
            _ui.update {
                it.copy(
                    dashboard = dash,
                    posMarginText = percentText(dash.network.pos_margin_percent),
                )
            }
        }
    }

    private fun loadDashboard(pull: Boolean = false) {
        val netId = _ui.value.selected?.id ?: return
        dashJob?.cancel()
        // The loading spinner shows only for a non-pull load with nothing displayed yet; a pull
        // sets refreshing instead.
        _ui.update { it.copy(error = null, dashLoading = !pull && it.dashboard == null, refreshing = pull) }
        dashJob = viewModelScope.launch {
            try {
                val dash = repo.dashboard(netId)
                dashboards[netId] = dash
                _ui.update {
                    it.copy(
                        dashboard = dash,
                        selected = NetworkOut(dash.network.id, dash.network.name, dash.network.is_active),
                        posMarginText = percentText(dash.network.pos_margin_percent),
                        dashLoading = false,
                        refreshing = false,
                    )
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e), dashLoading = false, refreshing = false) }
            }
        }
    }

}
