/*
 * Uploads CSV cards to a category, reports the counts, then reloads the dashboard.
 */
package com.caldalin.networks.owner

import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.CardsOut
import com.caldalin.networks.stock.CardImport
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

suspend fun OwnerViewModel.importCards(csv: String, networkId: String, categoryId: String, imported: CardImport) {
    try {
        // A blank CSV skips the upload and uses a default CardsOut.
        val out = if (csv.isBlank()) CardsOut() else repo.uploadCards(networkId, categoryId, csv)
        // Server counts are added to those from imported, so two server duplicates plus one local
        // duplicate show three.
        flashImport("أُضيف ${out.added} — مكرر ${out.duplicates + imported.duplicates} — غير صالح ${out.malformed + imported.malformed}")
        loadDashboard()
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        _ui.update { it.copy(error = e.uiMessage()) }
    }
}
