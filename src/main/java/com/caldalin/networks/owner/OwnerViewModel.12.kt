/*
 * Edits the lines of the network currently selected in the UI state. Each action reads the
 * selected network's id, runs the repository call in viewModelScope, then fetches that network's
 * lines again and passes them to applyLines. The variants with a callback report success or a
 * uiMessage to the caller, while the others write failures into the state's error field. Nothing
 * happens when no network is selected.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.OwnerRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(application: Application) : AndroidViewModel(application) {

    private val repo: OwnerRepository
    private val _ui: MutableStateFlow<OwnerUi>

    /** Add a line (phone+kind) to the selected network, then reload its lines. Reports via [onResult]. */
    fun addNetworkLine(mobile: String, kind: String, onResult: (Boolean, String?) -> Unit) {
        // The id is captured before launching, so the reload targets the network selected at call
        // time even if the selection changes mid-request. With no selection the callback gets
        // false and a null message.
        val id = _ui.value.selected?.id ?: return onResult(false, null)
        viewModelScope.launch {
            try {
                repo.addLine(id, mobile, kind)
                applyLines(id, repo.lines(id))
                // Success is reported only after the reload also succeeds. A failing reload
                // reports false even though the line was already added.
                onResult(true, null)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the scope stops the coroutine instead
                // of reporting a failure.
                throw e
            } catch (e: Exception) {
                onResult(false, e.uiMessage())
            }
        }
    }

    /** Remove a line from the selected network, then reload its lines. */
    fun deleteNetworkLine(lineId: String) {
        // With no selected network this returns silently and reports nothing.
        val id = _ui.value.selected?.id ?: return
        viewModelScope.launch {
            try {
                repo.deleteLine(id, lineId)
                applyLines(id, repo.lines(id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the error field changes, so the previously loaded lines stay in the state.
                _ui.update { it.copy(error = e.uiMessage()) }
            }
        }
    }

    /** Change a line's phone number, then reload the lines. Reports via [onResult]. */
    fun changeLineNumber(lineId: String, mobile: String, onResult: (Boolean, String?) -> Unit) {
        val id = _ui.value.selected?.id ?: return onResult(false, null)
        viewModelScope.launch {
            try {
                repo.changeLineNumber(id, lineId, mobile)
                applyLines(id, repo.lines(id))
                onResult(true, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onResult(false, e.uiMessage())
            }
        }
    }

    /** Save the line times for the selected network, then reload its lines. */
    fun saveLineTimes(times: List<String>, baseline: String?) {
        val id = _ui.value.selected?.id ?: return
        viewModelScope.launch {
            try {
                // A null baseline is passed through unchanged.
                repo.saveLineTimes(id, times, baseline)
                applyLines(id, repo.lines(id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = e.uiMessage()) }
            }
        }
    }

}
