/*
 * Holds the owner screen's state in one StateFlow that every action changes through copy, and
 * keeps per-network caches so reopening a network can reuse earlier results. Navigation actions
 * cancel running jobs and the instant-report watch before they change the selected network or tab,
 * then start whatever loading that tab needs. pullRefresh sends a refresh to the loader for the
 * current tab. The reset-password actions read their inputs from the current state, mark it busy,
 * launch in viewModelScope and write the result or error back.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.AuthStep
import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.DashboardOut
import com.caldalin.networks.owner.data.LinesPageOut
import com.caldalin.networks.owner.data.NetworkOut
import com.caldalin.networks.owner.data.OwnerRepository
import com.caldalin.networks.owner.data.PosOutlet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OwnerViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = OwnerRepository(app)

    private val _ui = MutableStateFlow(OwnerUi())
    val ui: StateFlow<OwnerUi> = _ui

    /** Dashboard cache per network id — reopening a network skips the fetch. */
    private val dashboards = HashMap<String, DashboardOut>()

    /** Dashboard load job. */
    private var dashJob: Job? = null

    /** Network whose on-demand report is being generated; plain memory, not persisted. */
    private var generatingNetworkId: String? = null
    /**
     * Keyed by network id; open uses the key's presence to set linkedEmpty, which is true only
     * when no entry exists, so a stored empty list gives false.
     */
    private val linkedCache = HashMap<String, List<PosOutlet>>()
    private var linesJob: Job? = null
    /**
     * Keyed by network id; open takes the cached page's latest entry as the latest report.
     */
    private val linesCache = HashMap<String, LinesPageOut>()

    private var salesJob: Job? = null

    /**
     * On the Pos tab an open detail wins over an active search, which wins over the linked list;
     * Account refreshes both the profile and the dashboard.
     */
    fun pullRefresh() = when (_ui.value.tab) {
        OwnerTab.Stock -> loadDashboard(pull = true)
        OwnerTab.Sales -> loadLedger(reset = true, pull = true)
        OwnerTab.Pos -> when {
            _ui.value.posDetail != null -> reloadPosDetail()
            _ui.value.posSearching -> searchPos(force = true)
            else -> loadLinkedPos(force = true)
        }
        OwnerTab.Account -> {
            loadMe(force = true)
            loadDashboard(pull = true)
        }
        OwnerTab.Lines -> loadLines(pull = true)
    }

    // ─── Navigation ─────────────────────────────────────────────

    fun open(network: NetworkOut) {
        // Stop the previous network's lines work before switching.
        linesJob?.cancel()
        // Runs before the selection changes so a watch never continues under another network.
        stopInstantWatch()
        val dash = dashboards[network.id]
        val linked = linkedCache[network.id].orEmpty()
        // A cached lines page also seeds the latest report.
        val lines = linesCache[network.id]
        // posMargin keeps its previous value when no dashboard is cached, and generatingReport is
        // true only if the remembered generating id equals this network, since that id survives
        // switching networks.
        _ui.update {
            it.copy(
                error = null,
                selected = network,
                tab = OwnerTab.Stock,
                dashboard = dash,
                dashboardMissing = dash == null,
                linkedPos = linked,
                linesPage = lines,
                posMargin = dash?.network?.pos_margin_percent?.percentText() ?: it.posMargin,
                attention = emptyList(),
                linesHas = false,
                reportFailed = false,
                linkedEmpty = linked.isEmpty() && !linkedCache.containsKey(network.id),
                latestReport = lines?.latest,
                latestReportId = lines?.latest?.id,
                generatingReport = generatingNetworkId == network.id,
            )
        }
        // Fetch the dashboard only when nothing is cached for this network.
        if (dash == null) loadDashboard()
    }

    fun back() {
        // All three jobs are cancelled before the selection and per-network fields are cleared.
        dashJob?.cancel(); salesJob?.cancel(); linesJob?.cancel()
        stopInstantWatch()
        _ui.update {
            it.copy(
                selected = null,
                tab = OwnerTab.Stock,
                dashboard = null,
                salesRows = emptyList(),
                posDetail = null,
                posStock = null,
                generatingReport = false,
            )
        }
        viewModelScope.launch {
            // Failures are swallowed by runCatching, and the state is not updated here.
            runCatching { repo.refreshNetworks() }
        }
    }

    fun selectTab(tab: OwnerTab) {
        // Leaving Lines stops only the instant watch.
        if (tab != OwnerTab.Lines) stopInstantWatch()
        val activeId = _ui.value.selected?.id
        // True only on Lines for the network being generated; for example a generating id of n1
        // with n2 selected gives false.
        val watching = tab == OwnerTab.Lines && activeId != null && generatingNetworkId == activeId
        // Search state is cleared on every tab change; only Lines recomputes generatingReport,
        // other tabs keep it.
        _ui.update {
            it.copy(
                tab = tab,
                posSearching = false,
                posResults = null,
                generatingReport = if (tab == OwnerTab.Lines) watching else it.generatingReport
            )
        }
        when (tab) {
            OwnerTab.Stock -> ensureDashboard()
            OwnerTab.Sales -> ensureLedger()
            OwnerTab.Pos -> ensureLinked()
            OwnerTab.Account -> { ensureDashboard(); ensureMe() }
            OwnerTab.Lines -> {
                loadLines(pull = false)
                // Resumes following the report when it was already running for this network.
                if (watching) followInstantReport(expectRunning = true)
            }
        }
    }

    // ─── Sales ledger ───────────────────────────────────────────

    fun setLedgerChannel(channel: String) = showLedger(channel, emptySet())

    fun toggleLedgerPos(id: String) {
        val next = _ui.value.ledgerPos.toMutableSet()
        // add returns false when the id is already present, so the second call removes it.
        if (!next.add(id)) next.remove(id)
        showLedger(_ui.value.ledgerChannel, next)
    }

    fun loadMoreLedger() {
        val s = _ui.value
        // Skips the call while a page is loading or when no more pages remain.
        if (!s.ledgerLoading && s.ledgerHasMore) loadLedger(reset = false)
    }

    // ─── Forgot-password flow (no token — recovered by phone) ────

    fun startReset() = _ui.update {
        // A retryUntil of 0 clears any earlier wait.
        it.copy(resetStep = ResetStep.Phone, error = null, resetNotice = null, retryUntil = 0L)
    }

    /**
     * A failure keeps the server's retry time so the screen can tell the
     * merchant when they may try again.
     */
    fun sendResetCode() {
        // Inputs are read before launching, so later state edits do not change this request.
        val (url, phone) = _ui.value.let { it.url to it.phone }
        _ui.update { it.copy(resetSending = true, error = null, retryUntil = 0L) }
        viewModelScope.launch {
            try {
                // Any step other than AuthStep.Otp throws on the cast and ends in the error branch
                // below.
                val step = repo.forgotPassword(url, phone) as AuthStep.Otp
                showOtp(step)
                _ui.update { it.copy(resetStep = ResetStep.Otp, resetCode = "") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        resetSending = false,
                        error = e.uiMessage(),
                        retryUntil = e.retryUntilMillis(),
                    )
                }
            }
        }
    }

    fun resendResetCode() {
        // The resend uses the stored OTP challenge rather than the phone.
        val (url, challenge) = _ui.value.let { it.url to it.otpChallenge }
        _ui.update { it.copy(otpNotice = null, resetSending = true, error = null) }
        viewModelScope.launch {
            try {
                val step = repo.resendForgot(url, challenge) as AuthStep.Otp
                // Passes a notice text to showOtp so the screen can confirm the new code.
                showOtp(step, "أُرسل رمز جديد")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                resendFailed(e)
            }
        }
    }

}
