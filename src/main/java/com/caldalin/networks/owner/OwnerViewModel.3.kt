/*
 * Keeps the owner screen's state in one immutable OwnerUi snapshot, exposed as a read-only
 * StateFlow. Each action first flags the state synchronously, then launches a viewModelScope
 * coroutine that calls OwnerRepository and writes the result, or the error's message and retry
 * time, back into the snapshot. Cancellation is always rethrown, so work stopped with the scope
 * writes no error. The add-network dialog flows from openAddNetwork through the field setters to
 * createNetwork.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.OwnerRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = OwnerRepository(AppPrefs(app))

    private val _ui = MutableStateFlow(OwnerUi())
    val ui: StateFlow<OwnerUi> = _ui.asStateFlow()

    // ---- Auth actions ----

    fun verifyOtp() {
        // The snapshot is read before the busy update, so the launched body gets the form exactly
        // as it was when the user acted.
        val s = _ui.value
        _ui.update {
            it.copy(
                busy = true,
                error = null
            )
        }
        viewModelScope.launch { verifyOtpBody(s, this@OwnerViewModel) }
    }

    // ---- Add-network actions ----

    fun openAddNetwork() {
        // Each opening starts from an empty form with "reseller" as the mode and clears any
        // earlier error and retry time, so a past failure doesn't show in the new dialog.
        _ui.update {
            it.copy(
                showAddNetwork = true,
                netName = "",
                netLocation = "",
                netCityId = "",
                netMode = "reseller",
                error = null,
                retryAtMillis = 0L
            )
        }
        loadCatalog()
    }

    /**
     * Typed fields are kept here; they are only reset by the next openAddNetwork.
     */
    fun closeAddNetwork() = _ui.update { it.copy(showAddNetwork = false, error = null) }

    fun setNetName(value: String) = _ui.update { it.copy(netName = value) }
    fun setNetLocation(value: String) = _ui.update { it.copy(netLocation = value) }
    fun setNetCity(id: String) = _ui.update { it.copy(netCityId = id) }
    fun setNetMode(mode: String) = _ui.update { it.copy(netMode = mode) }

    private fun loadCatalog() {
        // Set before launching so the loading state shows at once; on failure the previous catalog
        // stays in place.
        _ui.update { it.copy(catalogLoading = true) }
        viewModelScope.launch {
            try {
                val c = repo.catalog()
                _ui.update { it.copy(catalog = c, catalogLoading = false) }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load doesn't surface as a user-visible error.
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        catalogLoading = false,
                        error = e.uiMessage(),
                        retryAtMillis = e.retryUntilMillis()
                    )
                }
            }
        }
    }

    fun createNetwork() {
        val s = _ui.value
        _ui.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.createNetwork(s.netName, s.netLocation, s.netCityId, s.netMode)
                // Success closes the dialog and marks the owner logged in.
                _ui.update { it.copy(busy = false, error = null, showAddNetwork = false, loggedIn = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        busy = false,
                        error = e.uiMessage(),
                        retryAtMillis = e.retryUntilMillis()
                    )
                }
            }
        }
    }

    // ---- Data ----

    fun refresh() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true) }
            // runCatching also catches CancellationException, which is why it is checked and
            // rethrown by hand on the next lines.
            val result = runCatching { repo.refreshNetworks() }
            val e = result.exceptionOrNull()
            if (e is CancellationException) throw e
            _ui.update {
                when {
                    // Checked first: with no token, only loading is cleared, so loggedIn and any
                    // error stay as they were, even if the refresh failed.
                    repo.token.value == null -> it.copy(loading = false)
                    e == null -> it.copy(
                        loggedIn = true,
                        loading = false,
                        error = null,
                        retryAtMillis = 0L
                    )
                    else -> it.copy(
                        loggedIn = true,
                        loading = false,
                        error = e.uiMessage(),
                        retryAtMillis = e.retryUntilMillis()
                    )
                }
            }
        }
    }

}
