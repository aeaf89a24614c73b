/*
 * Deletes categories one at a time, then reloads the dashboard.
 */
package com.caldalin.networks.owner

import com.caldalin.networks.core.net.uiMessage
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

suspend fun OwnerViewModel.deleteCategories(ids: List<String>, networkId: String) {
    // Cancellation is rethrown; any other failure stops the remaining deletions, skips the reload
    // and becomes the UI error.
    try {
        ids.forEach { repo.deleteCategory(networkId, it) }
        loadDashboard()
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        _ui.update { it.copy(error = e.uiMessage()) }
    }
}
