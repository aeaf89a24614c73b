/*
 * Holds the owner screen's state in one StateFlow and fetches POS data through OwnerRepository,
 * caching results in maps keyed by network id or by "networkId|posId". Adding or editing a
 * collection writes through the repository, refetches the POS detail, drops that POS's cached
 * activity and reloads it. The linked POS list is fetched once per network unless forced. Every
 * load runs in viewModelScope, and failures become ui.error.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.OwnerRepository
import com.caldalin.networks.owner.data.PosActivityPage
import com.caldalin.networks.owner.data.PosDetail
import com.caldalin.networks.owner.data.PosOutlet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = OwnerRepository(application.appContainer.http)

    private val _ui = MutableStateFlow(OwnerUi())
    val ui: StateFlow<OwnerUi> = _ui.asStateFlow()
    /**
     * Linked lists are keyed by the selected network id alone, while detailCache and activityCache
     * use "nid|pid", e.g. "n1|p7".
     */
    private val linkedCache = mutableMapOf<String, List<PosOutlet>>()
    private val detailCache = mutableMapOf<String, PosDetail>()
    private val activityCache = mutableMapOf<String, PosActivityPage>()

    fun addCollection(amount: String) {
        // Does nothing unless a network is selected and a POS detail is open; both ids are read
        // before launching, so the request targets that POS even if the selection changes
        // meanwhile.
        val nid = _ui.value.selected?.id ?: return
        val pid = _ui.value.posDetail?.id ?: return
        viewModelScope.launch {
            try {
                repo.addCollection(nid, pid, amount.trim())
                val d = repo.posDetail(nid, pid)
                // Stores the refetched detail and removes the activity entry so no stale activity
                // page for this POS stays cached.
                detailCache["$nid|$pid"] = d
                activityCache.remove("$nid|$pid")
                _ui.update { it.copy(posDetail = d) }
                // Reload the POS activity from scratch so it reflects the new collection.
                loadPosActivity(nid, pid, reset = true, pull = true)
            } catch (e: CancellationException) {
                // Rethrown so cancelling viewModelScope stops the coroutine instead of being shown
                // as an error.
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }

    fun editCollection(collectionId: String, amount: String) {
        val nid = _ui.value.selected?.id ?: return
        val pid = _ui.value.posDetail?.id ?: return
        viewModelScope.launch {
            try {
                repo.editCollection(nid, pid, collectionId, amount.trim())
                val d = repo.posDetail(nid, pid)
                detailCache["$nid|$pid"] = d
                activityCache.remove("$nid|$pid")
                _ui.update { it.copy(posDetail = d) }
                // Reload the POS activity from scratch so it reflects the edited collection.
                loadPosActivity(nid, pid, reset = true, pull = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }

    /**
     * A cache hit shows the stored list at once and clears the loading flag; a miss falls through
     * to a normal load.
     */
    private fun ensureLinked() {
        val nid = _ui.value.selected?.id ?: return
        val cached = linkedCache[nid]
        if (cached == null) {
            loadLinkedPos()
        } else {
            _ui.update { it.copy(posLinked = cached, loadingLinked = false) }
        }
    }

    private fun loadLinkedPos(force: Boolean = false) {
        val nid = _ui.value.selected?.id ?: return
        // Without force, a network whose list is already cached is not fetched again.
        if (!force && linkedCache.containsKey(nid)) return
        // A forced reload keeps the current list visible while refreshing.
        _ui.update {
            it.copy(
                posLinked = if (force) it.posLinked else emptyList(),
                refreshingLinked = force,
                loadingLinked = !force,
            )
        }
        viewModelScope.launch {
            try {
                val list = repo.linkedPos(nid)
                linkedCache[nid] = list
                _ui.update { it.copy(posLinked = list, refreshingLinked = false, loadingLinked = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the cache is left unchanged and both progress flags are cleared so no
                // spinner remains.
                _ui.update { it.copy(error = uiMessage(e), refreshingLinked = false, loadingLinked = false) }
            }
        }
    }

    private fun searchIdentity(): String {
        val state = _ui.value
        // A null selection prints as "null"; selected id "n1", query "ab" and empty city give
        // "n1|ab|".
        return "${state.selected?.id}|${state.posQuery}|${state.posCity}"
    }
}
