/*
 * Snapshots the unsold cards of the chosen categories from the given dashboard, deletes those
 * categories, reloads, then passes the snapshot to a callback.
 */
package com.caldalin.networks.owner

import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.DashboardOut
import com.caldalin.networks.owner.data.toStock
import com.caldalin.networks.stock.CategoryStockTake
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

/** Collects the unsold cards of the given categories before deleting them, so the codes are kept. */
suspend fun OwnerViewModel.extractThenDelete(ids: List<String>, dash: DashboardOut?, onReady: (List<CategoryStockTake>) -> Unit, networkId: String) {
    val deleted = mutableListOf<CategoryStockTake>()
    try {
        // The snapshot is built before any deletion. A null dashboard, or an id missing from its
        // categories, gives no entry, so three ids with one unknown give two.
        val exportCategories = ids.mapNotNull { id ->
            dash?.let { d ->
                d.categories?.find { it.id == id }?.let { c ->
                    CategoryStockTake(
                        category = c.toStock(),
                        cards = d.cards.filter { it.category_id == id && !it.sold }.map { it.toStock() },
                    )
                }
            }
        }

        ids.forEach { id ->
            repo.deleteCategory(networkId, id)
            exportCategories.find { it.category.id == id }?.let(deleted::add)
        }
        loadDashboard()
        // This runs after every deletion succeeds; on failure the error is shown and only the
        // categories already deleted are handed on.
        onReady(exportCategories)
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        _ui.update { it.copy(error = e.uiMessage()) }
        if (deleted.isNotEmpty()) onReady(deleted)
    }
}
