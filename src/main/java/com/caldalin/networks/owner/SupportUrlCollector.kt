/*
 * Feeds a stream of support URLs into OwnerViewModel and takes the first non-blank one as the UI
 * URL.
 */
package com.caldalin.networks.owner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class SupportUrlCollector(private val model: OwnerViewModel) : FlowCollector<String> {
    // Only adopts an emitted URL while none is set yet.
    override suspend fun emit(value: String) {
        if (model._ui.value.url.isBlank() && value.isNotBlank()) {
            model._ui.update { it.copy(url = value) }
            // The refresh uses the URL that was just stored.
            model.refreshSupport(value)
        }
    }
}
