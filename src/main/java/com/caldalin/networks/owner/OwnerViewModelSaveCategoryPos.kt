/*
 * Sends one category's position setting to the repository and then reloads the dashboard. A
 * failure in either call becomes a UI error, while coroutine cancellation is rethrown.
 */
package com.caldalin.networks.owner

import com.caldalin.networks.core.net.uiMessage
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

/**
 * Persists a per-category position in one call. [mode] "percent" sends the trimmed [value]
 * as percent text, "price" sends it as price text; any other mode sends neither.
 */
internal suspend fun OwnerViewModel.saveCategoryPos(
    mode: String, value: String, networkId: String, categoryId: String,
) {
    try {
        // At most one text is non-null. For example, mode "percent" with value " 3 " sends "3" and
        // null.
        val pctText = value.trim().takeIf { mode == "percent" }
        val priceText = value.trim().takeIf { mode == "price" }
        repo.setCategoryPos(networkId, categoryId, mode, pctText, priceText)
        loadDashboard()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _ui.update { it.copy(error = uiMessage(e)) }
    }
}
