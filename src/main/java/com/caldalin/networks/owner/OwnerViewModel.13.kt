/*
 * Starts a line-report generation for the selected network, then polls the repository's
 * instant-report status and keeps a single OwnerUi state flow up to date for the screen.
 * generateLineReport asks the repository to start the report. If the same network and the Lines
 * tab are still shown, it hands over to followInstantReport, which runs watchInstantReport in one
 * cancellable job. The watcher loads the lines on "done" and clears linesGenerating through
 * endGeneration in every other outcome. handledInstant and generatingNetworkId are shared between
 * these calls, so a finished generation is not applied twice and only the network being generated
 * is cleared.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.describeApiDetail
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.OwnerRepository
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OwnerViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = OwnerRepository(application)

    private val _ui = MutableStateFlow(OwnerUi())
    val ui: StateFlow<OwnerUi> = _ui.asStateFlow()

    private var reportWatchJob: Job? = null
    /**
     * Holds the last applied generation number for each network id. If the server reports that
     * same non-zero generation again, polling ends without reloading lines.
     */
    private val handledInstant = mutableMapOf<String, Int>()
    /**
     * Records the network whose generation was started here; every clear first checks that the
     * finishing network matches.
     */
    private var generatingNetworkId: String? = null

    fun generateLineReport() {
        // With no selected network there is nothing to generate, so the call does nothing.
        val netId = _ui.value.selected?.id ?: return
        generatingNetworkId = netId
        _ui.update { it.copy(linesGenerating = true, error = null) }
        viewModelScope.launch {
            try {
                repo.generateLineReport(netId)
                // The user may switch network or tab while the request runs, so polling starts
                // only if that network's Lines tab is still shown.
                if (_ui.value.selected?.id == netId && _ui.value.tab == OwnerTab.Lines) {
                    followInstantReport(expectRunning = true)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not shown to the user as an error
                // message.
                throw e
            } catch (e: Exception) {
                if (generatingNetworkId == netId) generatingNetworkId = null
                // The error is written only while the same network is still selected, so it never
                // lands on another network's view.
                _ui.update { st ->
                    if (st.selected?.id != netId) st
                    else st.copy(linesGenerating = false, error = e.uiMessage())
                }
            }
        }
    }

    private fun stopInstantWatch() {
        reportWatchJob?.cancel()
        reportWatchJob = null
    }

    private fun followInstantReport(expectRunning: Boolean = false) {
        val netId = _ui.value.selected?.id ?: return
        // Only one watcher runs at a time; starting a new one cancels the previous one.
        reportWatchJob?.cancel()
        reportWatchJob = viewModelScope.launch {
            watchInstantReport(netId, expectRunning)
        }
    }

    // Polls the instant report every 2 s until it settles, the view changes or 6 minutes pass.
    private suspend fun watchInstantReport(networkId: String, expectRunning: Boolean) {
        val deadline = System.currentTimeMillis() + 6 * 60_000L
        // When generation was just requested, a state other than running or done before any
        // "running" counts as a failure, and keepWaiting makes fetch errors retry and the timeout
        // report an error.
        var waitForStart = expectRunning
        var keepWaiting = expectRunning
        while (coroutineContext.isActive && System.currentTimeMillis() < deadline) {
            if (_ui.value.tab != OwnerTab.Lines) return
            val sel = _ui.value.selected
            if (sel?.id != networkId) return
            val inst = try {
                repo.instantReport(networkId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // With no run expected, a failed fetch just stops the watch; otherwise it retries
                // after 2 s.
                if (!keepWaiting) return
                delay(2000)
                continue
            }
            val gen = inst.generation
            val seen = handledInstant[networkId]
            // Example: handledInstant holds 5 and the server still reports generation 5, so this
            // result was already applied; a generation of 0 never matches.
            if (seen != null && gen != 0 && gen == seen) {
                endGeneration(networkId, null)
                return
            }
            when (inst.state) {
                "running" -> {
                    _ui.update { st ->
                        if (st.selected?.id != networkId) st else st.copy(linesGenerating = true)
                    }
                    waitForStart = false
                    keepWaiting = true
                    delay(2000)
                    continue
                }
                "done" -> {
                    // Stored before loading the lines, so a later watch that sees the same
                    // generation ends early.
                    handledInstant[networkId] = gen
                    if (generatingNetworkId == networkId) generatingNetworkId = null
                    val page = repo.lines(networkId)
                    applyLines(networkId, page, showLatest = true)
                    _ui.update { st ->
                        if (st.selected?.id != networkId) st
                        else st.copy(linesGenerating = false, error = null)
                    }
                    return
                }
                "failed" -> {
                    handledInstant[networkId] = gen
                    // Uses the server's error text when present, otherwise a generic key, both
                    // described as a 409 detail.
                    endGeneration(networkId, describeApiDetail(409, inst.error ?: "report_failed"))
                    return
                }
                else -> {
                    // For any other state, this is a failure only if the run never showed
                    // "running"; otherwise it ends without an error.
                    endGeneration(
                        networkId,
                        if (waitForStart) describeApiDetail(409, "report_failed") else null,
                    )
                    return
                }
            }
        }
        // The deadline passed, or the job stopped, while a run was still expected, so the user
        // gets a fixed message to pull down and refresh later.
        if (keepWaiting) {
            endGeneration(
                networkId,
                "تعذر إنشاء التقرير. اسحب للأسفل للتحديث بعد قليل.",
            )
        }
    }

    /**
     * Changes the state only for the still-selected network, and keeps the existing error when
     * error is null.
     */
    private fun endGeneration(networkId: String, error: String?) {
        if (generatingNetworkId == networkId) generatingNetworkId = null
        _ui.update { st ->
            if (st.selected?.id != networkId) st
            else st.copy(linesGenerating = false, error = error ?: st.error)
        }
    }

}
