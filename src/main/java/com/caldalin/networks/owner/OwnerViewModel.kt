/*
 * Holds the owner app's screen state and the session's per-account caches, exposing one immutable
 * OwnerUi stream plus the repository's token, networks and theme flows. Every token change resets
 * caches and UI through onSignedOut, keeping only the server URL, phone, password note, support
 * line and the repository's networks list. The first non-null token triggers a single networks load whose error and retry deadline
 * land in the UI unless the session has ended. Typing a server URL clears the shown WhatsApp line
 * and starts a debounced fetch for it, which is dropped if the URL changed meanwhile.
 */
package com.caldalin.networks.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.caldalin.networks.core.net.ApiException
import com.caldalin.networks.core.net.AuthStep
import com.caldalin.networks.core.net.SessionExpired
import com.caldalin.networks.core.net.describeApiDetail
import com.caldalin.networks.core.net.retryUntilMillis
import com.caldalin.networks.core.net.uiMessage
import com.caldalin.networks.owner.data.DashboardOut
import com.caldalin.networks.owner.data.LedgerPageOut
import com.caldalin.networks.owner.data.LinesPageOut
import com.caldalin.networks.owner.data.NetworkOut
import com.caldalin.networks.owner.data.OwnerTime
import com.caldalin.networks.owner.data.PosActivityPage
import com.caldalin.networks.owner.data.PosDetail
import com.caldalin.networks.owner.data.PosOutlet
import com.caldalin.networks.stock.CategoryStockTake
import com.caldalin.networks.stock.parseCardLines
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OwnerViewModel(application: Application) : AndroidViewModel(application) {
    internal val repo = (application as OwnerApp).repository

    internal val _ui = MutableStateFlow(OwnerUi())
    val state: StateFlow<OwnerUi> = _ui.asStateFlow()
    val themeMode: StateFlow<String> = repo.themeMode
    /** The session token (null = signed out). */
    val token: MutableStateFlow<String?> = repo.token
    val networks: MutableStateFlow<List<NetworkOut>> = repo.networks

    /**
     * Holds the running activity load so a reset can cancel it before starting over.
     */
    private var activityJob: Job? = null
    private var clearPhoneOnSignOut = false
    /**
     * The dashboard load in flight; loadDashboard cancels it before starting another, so an older
     * response cannot overwrite a newer one.
     */
    private var dashJob: Job? = null
    /**
     * Records the network whose generation was started here; every clear first checks that the
     * finishing network matches. It is set on "running" and cleared once that same network reports
     * "done" or "failed".
     * Cleared together with reportWatchJob when the account switches.
     */
    private var generatingNetworkId: String? = null
    private var importFlashJob: Job? = null
    private var ledgerJob: Job? = null
    private var linesJob: Job? = null
    /**
     * Set only after repo.me() succeeds, so after a failed load the next ensureMe call tries
     * again.
     */
    private var meLoaded = false
    private var reportWatchJob: Job? = null
    // ── Sales tab ──
    private var salesJob: Job? = null
    /**
     * Identity of the filters behind the held search results; openPosSearch skips a new search
     * while this equals searchIdentity(). It is stored only after a successful search.
     */
    private var searchKey: String? = null
    private var searchJob: Job? = null
    private var signOutNote: String? = null
    internal var signedIn = false
    // Stock card's transient flash message: auto-clears so it doesn't linger.
    private var stockFlashJob: Job? = null

    /**
     * Holds the last applied generation number for each network id. If the server reports that
     * same non-zero generation again, polling ends without reloading lines. A failed generation
     * recorded here has already been shown.
     */
    private val handledInstant = mutableMapOf<String, Int>()
    /**
     * Cache of the last loaded dashboard per network id; only loadDashboard writes it, and
     * ensureDashboard reads it to skip a fetch when switching back to a network.
     */
    private val dashboards = mutableMapOf<String, DashboardOut>()
    /**
     * Linked lists are keyed by the selected network id alone, while detailCache and activityCache
     * use "nid|pid", e.g. "n1|p7".
     */
    private val linkedCache = mutableMapOf<String, List<PosOutlet>>()
    private val detailCache = mutableMapOf<String, PosDetail>()
    /**
     * Keyed like detailCache. A warm open needs an entry in both caches, so a POS whose detail is
     * cached but whose activity is not is fetched again.
     */
    private val activityCache = mutableMapOf<String, PosActivityPage>()
    // Ledger pages keyed by ledgerKey(), so a repeat visit repaints from memory.
    private val ledgerCache = mutableMapOf<String, LedgerPageOut>()
    // Next cursor and has-more flag for each cached ledger key.
    private val ledgerExtra = mutableMapOf<String, Pair<String?, Boolean>>()
    /**
     * Keyed by network id; open takes the cached page's latest entry as the latest report.
     */
    private val linesCache = mutableMapOf<String, LinesPageOut>()
    // Fetched line reports by report id.
    private val lineReportCache = RecentReports()

    init {
        // The stored server URL becomes the UI's URL, which starts the support-line fetch.
        viewModelScope.launch { repo.baseUrl.collect(SupportUrlCollector(this@OwnerViewModel)) }
        // The networks list is the repository's; the screens read it from the state.
        viewModelScope.launch { networks.collect { list -> _ui.update { it.copy(networks = list) } } }
        // A StateFlow replays its current value to a new collector, so this reset also runs once
        // at start-up, then again for every distinct token value, sign-in included.
        viewModelScope.launch { token.collect { onSignedOut() } }
        viewModelScope.launch {
            // Load networks once a token exists, then publish the outcome unless the session is gone.
            token.filterNotNull().first()
            val e = runCatching { repo.refreshNetworks() }.exceptionOrNull()
            // Rethrown so that clearing the view model stops this coroutine instead of reporting
            // the cancellation as a load error.
            if (e is CancellationException) throw e
            if (e is SessionExpired || repo.token.value == null) return@launch
            _ui.update {
                it.copy(
                    error = e?.let { failure -> uiMessage(failure) },
                    networksReady = true,
                    retryUntilMillis = if (e != null) retryUntilMillis(e) else 0L,
                )
            }
            ensureMe()
        }
    }

    // session switch = account switch: a different user must never see the previous user's
    // cached KPIs, pos or ledgers; the server URL, support line and the repository's networks are kept.
    internal fun onSignedOut() {
        // A running generate never survives an account switch.
        reportWatchJob?.cancel(); reportWatchJob = null; generatingNetworkId = null
        // Loads still running for the previous account are stopped, so none writes into the reset state.
        dashJob?.cancel(); ledgerJob?.cancel(); linesJob?.cancel(); salesJob?.cancel()
        // The rest of this method restores the fields below; the server URL itself lives in _ui
        // and survives.
        meLoaded = false; searchKey = null
        handledInstant.clear(); dashboards.clear(); linkedCache.clear(); detailCache.clear(); activityCache.clear(); activityJob?.cancel()
        ledgerCache.clear(); ledgerExtra.clear(); linesCache.clear(); lineReportCache.clear()
        // The phone is kept unless a deliberate sign-out asked to clear it.
        val phone = if (clearPhoneOnSignOut) "" else _ui.value.phone
        val passwordNote = signOutNote ?: _ui.value.passwordNote
        clearPhoneOnSignOut = false; signOutNote = null
        _ui.update { OwnerUi(url = it.url, phone = phone, passwordNote = passwordNote, supportWhatsapp = it.supportWhatsapp, networks = repo.networks.value) }
    }

    /**
     * The retry deadline is cleared with the message, so no countdown outlives a dismissed error.
     */
    fun dismissError() = _ui.update { it.copy(error = null, retryUntilMillis = 0L) }

    /** The shop's WhatsApp line for the typed URL.
     * Debounced + raced-by-URL so a fast edit can't pair url A with shop B's line. */
    private var supportJob: Job? = null
    internal fun refreshSupport(raw: String) {
        supportJob?.cancel()
        val base = raw.trim()
        if (base.isEmpty()) return
        supportJob = viewModelScope.launch {
            delay(400)
            // The URL is compared again after the wait and again after the fetch, since either
            // step can finish after the user has edited it.
            if (_ui.value.url.trim() != base) return@launch
            val wa = try {
                repo.supportWhatsapp(base)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the line stays empty, as setUrl blanked it before this fetch started.
                return@launch
            }
            if (_ui.value.url.trim() == base) _ui.update { it.copy(supportWhatsapp = wa) }
        }
    }

    fun setUrl(value: String) {
        // Compared trimmed, so adding or removing surrounding spaces neither clears the shown line
        // nor starts a new fetch.
        val changed = value.trim() != _ui.value.url.trim()
        _ui.update { it.copy(url = value, supportWhatsapp = if (changed) "" else it.supportWhatsapp) }
        if (changed) refreshSupport(value)
    }
    fun setPhone(value: String) = _ui.update { it.copy(phone = value) }
    fun setPassword(value: String) = _ui.update { it.copy(password = value) }

    /*
     * Holds the owner login, registration and one-time-code screen state in a single OwnerUi value,
     * exposed as a StateFlow. Setters
     * edit fields at once. Login, register and resendOtp read a snapshot, mark the state busy, then
     * run the repository call in viewModelScope and write back either the next step or an error. A
     * login that needs a code, and every registration, enters the code-pending fields through showOtp,
     * and clearOtp leaves them. Coroutine cancellation is always rethrown rather than shown as an
     * error.
     */
    fun setName(v: String) = _ui.update { it.copy(name = v) }
    fun setConfirm(v: String) = _ui.update { it.copy(confirm = v) }
    fun setRegistering(v: Boolean) = _ui.update { it.copy(registering = v, error = null) }

    // Keeps only digits, at most 8 of them.
    fun setOtp(v: String) = _ui.update { it.copy(otpCode = v.filter(Char::isDigit).take(8)) }
    /**
     * Resets every code-related field, including otpKind back to Login, so a later login does not
     * inherit a registration's challenge, deadline or note.
     */
    fun clearOtp() = _ui.update {
        it.copy(
            otpChallenge = "",
            otpCode = "",
            otpDebug = false,
            otpResendAt = 0L,
            otpNote = null,
            otpKind = OtpKind.Login,
            error = null,
        )
    }

    /** Enters the OTP-pending state for [step] with an optional [note], clearing any error. */
    internal fun showOtp(step: AuthStep.Otp, note: String? = null) = _ui.update {
        it.copy(
            otpChallenge = step.challenge,
            otpCode = "",
            otpDebug = step.debug,
            otpResendAt = resendAt(step.resendAfterSeconds),
            otpNote = note,
            busy = false,
            error = null,
        )
    }

    /** Shows the error of a failed OTP request and moves the resend time to any server-given retry time. */
    internal fun resendFailed(e: Exception) {
        // Keeps the existing resend deadline unless the failure carries a positive retry time. A
        // result of 0 leaves otpResendAt unchanged.
        val blockedUntil = retryUntilMillis(e)
        _ui.update {
            it.copy(
                otpResendAt = if (blockedUntil > 0) blockedUntil else it.otpResendAt,
                otpNote = null,
                busy = false,
                error = uiMessage(e),
            )
        }
    }

    fun resendOtp() {
        // The challenge is read from this snapshot before busy is set, and the request uses that
        // value even if the state changes meanwhile.
        val i = _ui.value
        _ui.update { it.copy(otpNote = null, busy = true, error = null) }
        // The resend for the pending flow (login or registration) lives in ResendOtp.kt; it
        // restarts the countdown through showOtp or reports through resendFailed.
        viewModelScope.launch { resendOtp(i) }
    }

    /**
     * The theme goes only to the repository, and OwnerUi is not changed here.
     */
    fun setTheme(v: String) {
        viewModelScope.launch { repo.setTheme(v) }
    }

    fun login() {
        // Credentials come from this snapshot. Clearing the old challenge first means a stale code
        // is not shown while the request runs.
        val i = _ui.value
        _ui.update { it.copy(otpChallenge = "", otpCode = "", busy = true, error = null, otpNote = null) }
        viewModelScope.launch {
            try {
                when (val step = repo.login(i.url, i.phone, i.password)) {
                    // Ready clears the password from state and marks networks ready, then calls
                    // ensureMe once that state is written.
                    AuthStep.Ready -> {
                        _ui.update {
                            it.copy(
                                password = "",
                                otpChallenge = "",
                                otpCode = "",
                                busy = false,
                                networksReady = true,
                                retryUntilMillis = 0L,
                            )
                        }
                        ensureMe()
                    }
                    is AuthStep.Otp -> showOtp(step)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Read after the failure, from the repository token rather than the UI copy.
                val hadSession = repo.token.value != null
                _ui.update { u ->
                    u.copy(
                        busy = false,
                        error = uiMessage(e),
                        // A failed retry after a session exists is a transient network error — never
                        // bounce to login. Otherwise surface the error on the login form for manual retry.
                        networksReady = u.networksReady || hadSession,
                        retryUntilMillis = retryUntilMillis(e),
                    )
                }
            }
        }
    }

    fun register() {
        val i = _ui.value
        // Checks run in order and stop at the first problem, so a blank name is reported even when
        // the passwords also differ.
        val problem = when {
            i.name.isBlank() -> "\u0623\u062f\u062e\u0644 \u0627\u0633\u0645\u0643"
            i.password.length < 6 -> describeApiDetail(400, "invalid_password")
            i.password != i.confirm -> "\u0643\u0644\u0645\u062a\u0627 \u0627\u0644\u0633\u0631 \u063a\u064a\u0631 \u0645\u062a\u0637\u0627\u0628\u0642\u062a\u064a\u0646"
            else -> null
        }
        // On a local validation error nothing is sent and busy is left as it was.
        if (problem != null) {
            _ui.update { it.copy(error = problem) }
            return
        }

        _ui.update {
            it.copy(
                busy = true,
                error = null,
                otpNote = null,
                retryUntilMillis = 0L,
            )
        }
        viewModelScope.launch {
            try {
                val challenge = repo.register(i.url, i.name, i.phone, i.password)
                showOtp(challenge)
                // showOtp does not set otpKind, so this second update marks the pending code as
                // belonging to registration.
                _ui.update {
                    it.copy(otpKind = OtpKind.Register)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unlike login, a failed registration leaves networksReady as it was and reports
                // only the error and any retry deadline.
                _ui.update { u ->
                    u.copy(
                        busy = false,
                        error = uiMessage(e),
                        retryUntilMillis = retryUntilMillis(e),
                    )
                }
            }
        }
    }

    /*
     * Keeps the owner screen's state in one immutable OwnerUi snapshot, exposed as a read-only
     * StateFlow. Each action first flags the state synchronously, then launches a viewModelScope
     * coroutine that calls OwnerRepository and writes the result, or the error's message and retry
     * time, back into the snapshot. Cancellation is always rethrown, so work stopped with the scope
     * writes no error. The add-network dialog flows from openAddNetwork through the field setters to
     * createNetwork.
     */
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
        viewModelScope.launch { verifyOtp(s) }
    }

    // ---- Add-network actions ----

    fun openAddNetwork() {
        // Each opening starts from an empty form with "reseller" as the mode and clears any
        // earlier error and retry time, so a past failure doesn't show in the new dialog.
        _ui.update {
            it.copy(
                addingNetwork = true,
                netName = "",
                netLocation = "",
                netCityId = "",
                netMode = "reseller",
                error = null,
                retryUntilMillis = 0L
            )
        }
        loadCatalog()
    }

    /**
     * Typed fields are kept here; they are only reset by the next openAddNetwork.
     */
    fun closeAddNetwork() = _ui.update { it.copy(addingNetwork = false, error = null) }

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
                        retryUntilMillis = e.retryUntilMillis()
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
                _ui.update { it.copy(busy = false, error = null, addingNetwork = false, networksReady = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        busy = false,
                        error = e.uiMessage(),
                        retryUntilMillis = e.retryUntilMillis()
                    )
                }
            }
        }
    }

    // ---- Data ----

    fun refresh() {
        viewModelScope.launch {
            _ui.update { it.copy(refreshing = true) }
            // runCatching also catches CancellationException, which is why it is checked and
            // rethrown by hand on the next lines.
            val result = runCatching { repo.refreshNetworks() }
            val e = result.exceptionOrNull()
            if (e is CancellationException) throw e
            _ui.update {
                when {
                    // Checked first: with no token, only refreshing is cleared, so networksReady and
                    // any error stay as they were, even if the refresh failed.
                    repo.token.value == null -> it.copy(refreshing = false)
                    e == null -> it.copy(
                        networksReady = true,
                        refreshing = false,
                        error = null,
                        retryUntilMillis = 0L
                    )
                    else -> it.copy(
                        networksReady = true,
                        refreshing = false,
                        error = e.uiMessage(),
                        retryUntilMillis = e.retryUntilMillis()
                    )
                }
            }
        }
    }

    /*
     * Holds the owner screen's state in one StateFlow that every action changes through copy, and
     * keeps per-network caches so reopening a network can reuse earlier results. Navigation actions
     * cancel running jobs and the instant-report watch before they change the selected network or tab,
     * then start whatever loading that tab needs. pullRefresh sends a refresh to the loader for the
     * current tab. The reset-password actions read their inputs from the current state, mark it busy,
     * launch in viewModelScope and write the result or error back.
     */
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
        // switching networks. The flags of the cancelled lines load are cleared with it.
        _ui.update {
            it.copy(
                error = null,
                selected = network,
                tab = OwnerTab.Stock,
                dashboard = dash,
                loadingDash = dash == null,
                posLinked = linked,
                lines = lines,
                posMargin = dash?.network?.pos_margin_percent?.let { p -> percentText(p) } ?: it.posMargin,
                reportOpenFailed = false,
                lineReport = lines?.latest,
                lineReportId = lines?.latest?.id,
                generatingReport = generatingNetworkId == network.id,
                linesLoading = false,
                refreshing = false,
            )
        }
        // Fetch the dashboard only when nothing is cached for this network.
        if (dash == null) loadDashboard()
    }

    fun back() {
        // All three jobs are cancelled before the selection and per-network fields are cleared,
        // and so are the loading flags those jobs would have cleared.
        dashJob?.cancel(); salesJob?.cancel(); linesJob?.cancel()
        stopInstantWatch()
        _ui.update {
            it.copy(
                selected = null,
                tab = OwnerTab.Stock,
                dashboard = null,
                sales = emptyList(),
                posDetail = null,
                generatingReport = false,
                loadingDash = false,
                loadingSales = false,
                linesLoading = false,
                refreshing = false,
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
                posSearch = emptyList(),
                generatingReport = if (tab == OwnerTab.Lines) watching else it.generatingReport
            )
        }
        when (tab) {
            OwnerTab.Stock -> ensureDashboard()
            // The linked POS list feeds the ledger's POS filter too.
            OwnerTab.Sales -> { ensureLedger(); ensureLinked() }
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
        // A retryUntilMillis of 0 clears any earlier wait.
        it.copy(resetStep = ResetStep.Phone, error = null, otpNote = null, retryUntilMillis = 0L)
    }

    /**
     * A failure keeps the server's retry time so the screen can tell the
     * merchant when they may try again.
     */
    fun sendResetCode() {
        // Inputs are read before launching, so later state edits do not change this request.
        val (url, phone) = _ui.value.let { it.url to it.phone }
        _ui.update { it.copy(busy = true, error = null, retryUntilMillis = 0L) }
        viewModelScope.launch {
            try {
                val step = repo.forgotPassword(url, phone)
                showOtp(step)
                _ui.update { it.copy(resetStep = ResetStep.Otp, otpCode = "") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        busy = false,
                        error = e.uiMessage(),
                        retryUntilMillis = e.retryUntilMillis(),
                    )
                }
            }
        }
    }

    fun resendResetCode() {
        // The resend uses the stored OTP challenge rather than the phone.
        val (url, challenge) = _ui.value.let { it.url to it.otpChallenge }
        _ui.update { it.copy(otpNote = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                val step = repo.resendForgot(url, challenge)
                // Passes a notice text to showOtp so the screen can confirm the new code.
                showOtp(step, "أُرسل رمز جديد")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                resendFailed(e)
            }
        }
    }

    /*
     * Drives the owner's password recovery and password change flows, keeping all screen state in one
     * immutable OwnerUi snapshot that is exposed as a read-only StateFlow. Each action sets a loading
     * flag, runs a repository call in viewModelScope, and writes the success or error fields back
     * through update. The reset flow runs in order: verifyResetCode exchanges the challenge and code
     * for a ticket and moves resetStep to New, resetPassword spends that ticket, and cancelReset
     * returns everything to None. Cancellation is rethrown so that tearing down the scope is never
     * shown to the user as an error.
     */
    /** تحقّق رمز نسيان كلمة السر والحصول على تذكرة لتعيين كلمة جديدة. */
    fun verifyResetCode() {
        // The snapshot is taken before launching, so the request sends the URL, challenge and code
        // as they were when the action started, even if those fields change while it is in flight.
        val state = _ui.value
        _ui.update { it.copy(otpNote = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                val ticket = repo.verifyForgot(state.url, state.otpChallenge, state.otpCode)
                // Once the code has been exchanged, the one-time code fields are
                // cleared, and the returned ticket is stored for resetPassword to send.
                _ui.update {
                    it.copy(
                        otpChallenge = "",
                        otpCode = "",
                        resetStep = ResetStep.New,
                        passwordTicket = ticket,
                        busy = false,
                        error = null
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Every failure overwrites the retry deadline with whatever retryUntilMillis derives
                // from the exception, so an earlier retry window never survives a new error.
                _ui.update {
                    it.copy(
                        busy = false,
                        error = e.uiMessage(),
                        retryUntilMillis = e.retryUntilMillis()
                    )
                }
            }
        }
    }

    /** تعيين كلمة سر جديدة بالتذكرة الناتجة عن تحقّق الرمز. */
    fun resetPassword(newPassword: String, again: String) {
        val state = _ui.value
        // The local checks run before any network call and never set the loading flag. For
        // example, "abcde" has 5 characters and gets the message mapped from the server's
        // invalid_password detail. "abcdef" against "abcdeg" passes the length check but fails the
        // match check.
        if (newPassword.length < 6) {
            _ui.update { it.copy(error = describeApiDetail(400, "invalid_password")) }
            return
        }
        if (newPassword != again) {
            _ui.update { it.copy(error = "كلمتا السر غير متطابقتين") }
            return
        }
        _ui.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.resetPassword(state.url, state.passwordTicket, newPassword)
                // On success the whole reset state is wiped, including the typed password, and a
                // success notice is left in its place. Setting retryUntilMillis to 0 leaves no
                // retry window pending.
                _ui.update {
                    it.copy(
                        password = "",
                        otpChallenge = "",
                        otpCode = "",
                        resetStep = ResetStep.None,
                        passwordTicket = "",
                        busy = false,
                        error = null,
                        passwordNote = "تم تغيير كلمة السر. سجّل الدخول بها",
                        retryUntilMillis = 0L
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An expired ticket sends the user back to the start of the reset flow.
                val expired = (e as? ApiException)?.detail == "otp_expired"
                _ui.update {
                    it.copy(
                        resetStep = if (expired) ResetStep.None else it.resetStep,
                        passwordTicket = if (expired) "" else it.passwordTicket,
                        busy = false,
                        error = if (expired) "انتهت المهلة. ابدأ من جديد" else e.uiMessage(),
                        retryUntilMillis = e.retryUntilMillis()
                    )
                }
            }
        }
    }

    /** إلغاء نسيت كلمة السر والرجوع لتسجيل الدخول. */
    fun cancelReset() {
        // This is purely local: no repository call is made.
        _ui.update {
            it.copy(
                otpChallenge = "",
                otpCode = "",
                otpNote = null,
                resetStep = ResetStep.None,
                passwordTicket = "",
                error = null,
                retryUntilMillis = 0L
            )
        }
    }

    /** بدء طلب رمز يثبت ملكية الحساب قبل تغيير كلمة السر. */
    fun startPasswordChange() {
        // Clears any earlier success notice and retry window before requesting a new code.
        _ui.update {
            it.copy(
                busy = true, error = null, passwordNote = null, retryUntilMillis = 0L
            )
        }
        viewModelScope.launch {
            try {
                val otp = repo.sendPasswordOtp()
                // The code is handed to showOtp before the step switches to Otp. The ticket is
                // blanked so that nothing from an earlier reset carries into this flow.
                showOtp(otp)
                _ui.update {
                    it.copy(
                        passwordStep = PasswordStep.Otp, passwordTicket = ""
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        busy = false,
                        error = e.uiMessage(),
                        retryUntilMillis = e.retryUntilMillis()
                    )
                }
            }
        }
    }

    /*
     * Holds the owner's password change as a small state machine over a single OwnerUi flow: an OTP is
     * sent or resent, the entered code is traded for a ticket, and the ticket plus the new password is
     * saved. Each action sets busy and clears the old error before it launches repository work in
     * viewModelScope, then writes the result or error back into the same state. A successful save
     * signs the user out, and two private fields carry the sign-out behaviour.
     */
    fun resendPasswordOtp() {
        // Stale note and error are cleared up front, so after a failed resend only the new outcome
        // shows.
        _ui.update { it.copy(otpNote = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                showOtp(
                    repo.sendPasswordOtp(),
                    "\u0623\u064f\u0631\u0633\u0644 \u0631\u0645\u0632 \u062c\u062f\u064a\u062f",
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cleared viewModelScope stops the coroutine
                // instead of showing an error.
                throw e
            } catch (e: Exception) {
                resendFailed(e)
            }
        }
    }

    fun verifyPasswordOtp() {
        // The challenge and code are read before busy is set, so the request uses the values the
        // user submitted.
        val state = _ui.value
        _ui.update { it.copy(otpNote = null, busy = true, error = null) }
        viewModelScope.launch {
            try {
                val ticket = repo.verifyPasswordOtp(state.otpChallenge, state.otpCode)
                // On success the OTP fields and resend timer are emptied and the flow moves to
                // PasswordStep.New, which holds the ticket that savePassword sends.
                _ui.update {
                    it.copy(
                        otpChallenge = "",
                        otpCode = "",
                        otpResendAt = 0L,
                        passwordStep = PasswordStep.New,
                        passwordTicket = ticket,
                        busy = false,
                        error = null,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // retryUntilMillis comes from the exception, so a rate-limited reply can carry a
                // wait time into the UI.
                _ui.update {
                    it.copy(
                        busy = false,
                        error = e.uiMessage(),
                        retryUntilMillis = e.retryUntilMillis(),
                    )
                }
            }
        }
    }

    fun savePassword(newPassword: String, again: String) {
        val state = _ui.value
        // Both checks run locally before busy is set, so no request is made. For example, "abc12"
        // has 5 characters and gets the invalid_password message without a network call.
        if (newPassword.length < 6) {
            _ui.update { it.copy(error = describeApiDetail(400, "invalid_password")) }
            return
        }
        if (newPassword != again) {
            _ui.update {
                it.copy(
                    error = "\u0643\u0644\u0645\u062a\u0627 \u0627\u0644\u0633\u0631 \u063a\u064a\u0631 \u0645\u062a\u0637\u0627\u0628\u0642\u062a\u064a\u0646",
                )
            }
            return
        }
        _ui.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.setPassword(state.passwordTicket, newPassword)
                // Both fields are set before logout so they are in place when the sign-out
                // handling reads them.
                clearPhoneOnSignOut = false
                signOutNote =
                    "\u062a\u0645 \u062a\u063a\u064a\u064a\u0631 \u0643\u0644\u0645\u0629 \u0627\u0644\u0633\u0631. \u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 \u062c\u062f\u064a\u062f"
                repo.logout()
                // onSignedOut is called here only when logout has already cleared the token. If
                // the token is still present, this method does not call it.
                if (repo.token.value == null) {
                    onSignedOut()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An expired ticket sends the user back to the start of the password change.
                val expired = (e as? ApiException)?.detail == "otp_expired"
                _ui.update {
                    it.copy(
                        passwordStep = if (expired) PasswordStep.None else it.passwordStep,
                        passwordTicket = if (expired) "" else it.passwordTicket,
                        busy = false,
                        error = if (expired) {
                            "\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u0645\u0647\u0644\u0629. \u0627\u0628\u062f\u0623 \u062a\u063a\u064a\u064a\u0631 \u0643\u0644\u0645\u0629 \u0627\u0644\u0633\u0631 \u0645\u0646 \u062c\u062f\u064a\u062f"
                        } else {
                            // Any other failure keeps the ticket and the step, so the user can try
                            // the save again.
                            e.uiMessage()
                        },
                        retryUntilMillis = e.retryUntilMillis(),
                    )
                }
            }
        }
    }

    /**
     * Resets every OTP and password field, including the retry timer, back to the starting state.
     * busy is left as it is.
     */
    fun cancelPasswordChange() {
        _ui.update {
            it.copy(
                otpChallenge = "",
                otpCode = "",
                otpResendAt = 0L,
                otpNote = null,
                passwordStep = PasswordStep.None,
                passwordTicket = "",
                error = null,
                retryUntilMillis = 0L,
            )
        }
    }

    /*
     * Holds the owner screen state in one StateFlow and turns user actions on the selected network
     * (adding or deleting categories, importing cards, extracting stock before deletion, signing out)
     * into repository calls. Each action reads the selected network id from the current state, returns
     * early when none is selected, then runs in viewModelScope. A successful change calls
     * loadDashboard so the screen follows the server. Failures become an error message in the state,
     * while CancellationException is rethrown so cancelled jobs stop.
     */
    fun addCategory(name: String, price: String) {
        val networkId = _ui.value.selected?.id ?: return
        // A blank price falls back to the category name
        val itemPrice = price.ifBlank { name }
        viewModelScope.launch {
            try {
                // Only itemPrice is sent, so name reaches the repository only when price is blank.
                repo.addCategory(networkId, itemPrice)
                flashStock("أُضيفت الفئة")
                loadDashboard()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }

    fun deleteCategories(ids: List<String>) {
        val networkId = _ui.value.selected?.id ?: return
        // A delete answers with no body, so the cards removed with a category are counted from
        // the unsold cards the shown dashboard lists for it.
        val unsold = _ui.value.dashboard?.cards.orEmpty().filter { !it.sold }
        viewModelScope.launch {
            // Deletes run concurrently, and runCatching keeps one failure from failing the others;
            // each yields a pair of success and cards removed.
            val results = ids.map { categoryId ->
                async {
                    val r = runCatching { repo.deleteCategory(networkId, categoryId) }
                    r.isSuccess to (if (r.isSuccess) unsold.count { it.category_id == categoryId } else 0)
                }
            }.awaitAll()
            // A failed delete counts as not deleted and adds 0 cards, so three ids with one
            // failure and 4 plus 6 cards give 2 deleted and 10 cards.
            val deleted = results.count { it.first }
            val cardsDeleted = results.sumOf { it.second }
            flashStock("حُذفت $deleted فئة · $cardsDeleted بطاقة")
            loadDashboard()
        }
    }

    fun extractThenDelete(
        ids: List<String>,
        onReady: (List<CategoryStockTake>) -> Unit,
    ) {
        val networkId = _ui.value.selected?.id ?: return
        // Taken before launching, so the snapshot uses the categories and cards shown when the
        // action started, or none if no dashboard is loaded.
        val dash = _ui.value.dashboard
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null) }
            try {
                // Snapshots, deletes and reloads (ExtractThenDelete.kt); on failure the error is
                // set and onReady gets only the categories already deleted.
                extractThenDelete(ids, dash, onReady, networkId)
            } finally {
                // Runs on success, failure and cancellation, so the busy flag is always cleared.
                _ui.update { it.copy(busy = false) }
            }
        }
    }

    fun importCards(categoryId: String, text: String) {
        val networkId = _ui.value.selected?.id ?: return
        // Only unsold usernames of this category count as already present
        val existing = _ui.value.dashboard?.cards
            ?.filter { it.category_id == categoryId && !it.sold }
            ?.map { it.username }?.toSet() ?: emptySet()
        // Lines are split into accepted, already known and malformed; only accepted lines are
        // sent, one "username password" per line.
        val classified = parseCardLines(text, existing)
        val accepted = classified.accepted.joinToString("\n") { "${it.username} ${it.password}" }
        // Server counts are combined with the local counts of known and malformed lines
        // (ImportCards.kt).
        viewModelScope.launch { importCards(accepted, networkId, categoryId, classified) }
    }

    fun clearImportResult() {
        // Cancels any pending job tied to the current import result before the result is cleared.
        importFlashJob?.cancel()
        _ui.update { it.copy(importResult = null) }
    }

    fun logout() {
        clearPhoneOnSignOut = true
        viewModelScope.launch {
            repo.logout()
            // onSignedOut runs only when the repository token is null after logout.
            if (repo.token.value == null) onSignedOut()
        }
    }

    private fun ensureDashboard() {
        val netId = _ui.value.selected?.id ?: return
        val dash = dashboards[netId]
        if (dash == null) {
            loadDashboard()
            return
        }
        // The cached dashboard is swapped in only when the one shown belongs to another network,
        // so the same network is not emitted again.
        if (_ui.value.dashboard?.network?.id != netId) {
            _ui.update {
                it.copy(
                    dashboard = dash,
                    posMargin = percentText(dash.network.pos_margin_percent),
                )
            }
        }
    }

    internal fun loadDashboard(pull: Boolean = false) {
        val netId = _ui.value.selected?.id ?: return
        dashJob?.cancel()
        // The loading spinner shows only for a non-pull load with nothing displayed yet; a pull
        // sets refreshing instead.
        _ui.update { it.copy(error = null, loadingDash = !pull && it.dashboard == null, refreshing = pull) }
        dashJob = viewModelScope.launch {
            try {
                val dash = repo.dashboard(netId)
                dashboards[netId] = dash
                _ui.update {
                    it.copy(
                        dashboard = dash,
                        selected = NetworkOut(dash.network.id, dash.network.name, dash.network.is_active),
                        posMargin = percentText(dash.network.pos_margin_percent),
                        loadingDash = false,
                        refreshing = false,
                    )
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e), loadingDash = false, refreshing = false) }
            }
        }
    }

    /*
     * Holds the owner screen's state as one OwnerUi snapshot in a StateFlow, and every change copies
     * that snapshot. Sales loading reads the selected network and period, cancels any earlier request,
     * then writes either the result or an error message. Opening a point of sale is served from two
     * caches keyed by network and POS id when both hold an entry; otherwise the detail is fetched,
     * cached and shown, and then its activity is loaded. Opening the search panel compares the stored
     * searchKey with the current filter identity to decide whether to search again.
     */
    private fun loadSales() {
        // Returns quietly with no selected network or no network id, so no spinner is shown.
        val net = _ui.value.selected ?: return
        val nid = net.id ?: return
        val (start, end) = OwnerTime.salesRange(_ui.value.salesPeriod)
        // Cancel the prior call so a range switch mid-flight can't let the old
        // rollup overwrite the new one (latest request wins).
        salesJob?.cancel()
        _ui.update { it.copy(loadingSales = true) }
        salesJob = viewModelScope.launch {
            try {
                val sales = repo.sales(nid, start, end)
                _ui.update { it.copy(loadingSales = false, sales = sales) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(loadingSales = false, error = uiMessage(e)) }
            }
        }
    }

    // ── Point-of-sale markup ──
    fun setPosMarginText(value: String) = _ui.update { it.copy(posMargin = value) }

    fun setPosQuery(value: String) {
        _ui.update { it.copy(posQuery = value) }
        // Each query edit starts a search right away.
        searchPos()
    }
    fun setPosCity(value: String) {
        _ui.update { it.copy(posCity = value) }
        searchPos()
    }

    /** Open the switch-POS search panel; refreshes results only if the
     *  filters changed since the last fetch (otherwise the held results are
     *  still current). Closing keeps the results cached. */
    fun openPosSearch() {
        // Clearing posDetail lets the search panel replace the detail view.
        _ui.update { it.copy(posSearching = true, posDetail = null) }
        if (searchKey == searchIdentity()) return
        searchPos()
    }

    /** Dismiss the switch panel — cheap, and keeps the results cached. */
    fun closePosSearch() = _ui.update { it.copy(posSearching = false) }

    fun openPosDetail(outlet: PosOutlet) {
        val nid = _ui.value.selected?.id ?: return
        // A POS "p7" in network "n1" is keyed as "n1|p7".
        val key = nid + "|" + outlet.id
        val cachedDetail = detailCache[key]
        val cachedActivity = activityCache[key]
        if (cachedDetail != null && cachedActivity != null) {
            // Warm run: show cached content INSTANTLY (no spinner) and open
            // with no fetch at all.
            _ui.update {
                it.copy(
                    error = null,
                    posSearching = false,
                    posDetail = cachedDetail,
                    posActivity = cachedActivity.entries,
                    posActivityCursor = cachedActivity.next_cursor,
                    posActivityHasMore = cachedActivity.next_cursor != null,
                    posActivityLoading = false,
                )
            }
            return
        }
        // First open of this POS: spinner, then fetch and cache the result;
        // later opens render from the cache above.
        _ui.update {
            // Activity is emptied so the previous POS's entries don't show under the new spinner.
            it.copy(
                detailLoading = true, error = null, posSearching = false,
                posActivity = emptyList(),
                posActivityCursor = null, posActivityHasMore = false,
            )
        }
        // pull = false, so the open shows the full-screen spinner, not the refresh indicator.
        viewModelScope.launch { fetchPosDetail(nid, outlet.id, pull = false) }
    }

    /** Re-fetch the open POS detail and its activity from the server as a
     *  pull refresh. */
    private fun reloadPosDetail() {
        val nid = _ui.value.selected?.id ?: return
        val pid = _ui.value.posDetail?.id ?: return
        viewModelScope.launch { fetchPosDetail(nid, pid, pull = true) }
    }

    /** Fetch the detail, cache it, render it and then load the activity.
     *  [pull] flags refreshing for an in-place refresh. */
    private suspend fun fetchPosDetail(networkId: String, posId: String, pull: Boolean) {
        // On success this flag is set to pull again, so only the failure path below clears it.
        _ui.update { it.copy(refreshing = pull) }
        try {
            val detail = repo.posDetail(networkId, posId)
            // Only the detail is cached here; the warm path also needs the activity cache to hold
            // this key.
            detailCache[networkId + "|" + posId] = detail
            _ui.update {
                it.copy(
                    error = null,
                    posSearching = false,
                    posDetail = detail,
                    refreshing = pull,
                    detailLoading = false,
                )
            }
            // reset = true restarts activity paging from the first page.
            loadPosActivity(networkId, posId, reset = true, pull = pull)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Leaves posDetail as it was, so a failed pull refresh keeps the old detail visible
            // along with the error.
            _ui.update {
                it.copy(
                    error = uiMessage(e),
                    refreshing = false,
                    detailLoading = false,
                )
            }
        }
    }

    /*
     * Holds the owner screen's state in one OwnerUi flow and runs repository calls for the selected
     * network in viewModelScope. The paged POS activity feed is loaded by loadPosActivity: a reset
     * load cancels any load in flight, clears or keeps the list, and fetches 25 entries. Later pages
     * fetch 15 entries each from the stored cursor. The save actions (margin, widget colour, category
     * POS, POS request) each reload data after a successful call. Any failure is shown through the
     * error field.
     */
    /**
     * Returns without loading when no network is selected or no POS detail is open.
     */
    fun loadMorePosActivity() {
        val networkId = _ui.value.selected?.id ?: return
        val posId = _ui.value.posDetail?.id ?: return
        loadPosActivity(networkId, posId, reset = false)
    }

    private fun loadPosActivity(networkId: String, posId: String, reset: Boolean, pull: Boolean = false) {
        val current = _ui.value
        // Paging requests are dropped while a load is running or after the last page, so repeated
        // scroll triggers do not stack up requests.
        if (!reset && (current.posActivityLoading || !current.posActivityHasMore)) return
        val cursor = if (reset) null else current.posActivityCursor
        // The first page fetches 25 entries and each later page fetches 15, starting from the
        // saved cursor.
        val limit = if (reset) 25 else 15
        val key = "$networkId|$posId"
        // Cancelling first keeps an earlier, slower load from applying its page after this reset.
        if (reset) activityJob?.cancel()
        // A pull refresh keeps the shown entries until the new page arrives.
        _ui.update {
            it.copy(
                error = null,
                posActivity = if (reset && !pull) emptyList() else it.posActivity,
                posActivityHasMore = if (reset) false else it.posActivityHasMore,
                posActivityLoading = !pull,
                refreshing = pull,
            )
        }
        activityJob = viewModelScope.launch {
            try {
                val page = repo.posActivity(networkId, posId, cursor, limit)
                _ui.update { ui ->
                    // Only apply the page if the same POS is still open.
                    if (ui.selected?.id == networkId && ui.posDetail?.id == posId) {
                        // On a later page, 25 shown entries plus 15 fetched give 40 entries.
                        val entries = if (reset) page.entries else ui.posActivity + page.entries
                        // The cache stores the combined list, not just the fetched page.
                        activityCache[key] = page.copy(entries = entries)
                        ui.copy(
                            posActivity = entries,
                            posActivityCursor = page.next_cursor,
                            posActivityHasMore = page.next_cursor != null,
                            posActivityLoading = false,
                            refreshing = false,
                        )
                    } else {
                        // A response for a network or POS that is no longer open only clears the
                        // progress flags.
                        ui.copy(posActivityLoading = false, refreshing = false)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled load is not reported as an error.
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(error = uiMessage(e), posActivityLoading = false, refreshing = false)
                }
            }
        }
    }

    fun closePosDetail() {
        _ui.update { it.copy(posDetail = null) }
    }

    fun savePosMargin() {
        val networkId = _ui.value.selected?.id ?: return
        viewModelScope.launch {
            try {
                // Reads posMargin when the coroutine runs and trims surrounding whitespace before
                // saving.
                repo.setPosMargin(networkId, _ui.value.posMargin.trim())
                loadDashboard()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }

    fun setWidgetColor(color: String) {
        val networkId = _ui.value.selected?.id ?: return
        viewModelScope.launch {
            try {
                repo.setWidgetColor(networkId, color)
                loadDashboard()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }

    fun saveCategoryPos(categoryId: String, mode: String, value: String) {
        val networkId = _ui.value.selected?.id ?: return
        // Saves, reloads and reports failures in OwnerViewModelSaveCategoryPos.kt.
        viewModelScope.launch { saveCategoryPos(mode, value, networkId, categoryId) }
    }

    fun requestPos(outlet: PosOutlet) {
        val networkId = _ui.value.selected?.id ?: return
        viewModelScope.launch {
            try {
                repo.requestPos(networkId, outlet.id)
                // After a successful request, searchKey is cleared, then the POS search and the
                // linked POS list are reloaded in that order.
                searchKey = null
                searchPos(true)
                loadLinkedPos(true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e)) }
            }
        }
    }

    /*
     * Holds the owner screen's state in one StateFlow and fetches POS data through OwnerRepository,
     * caching results in maps keyed by network id or by "networkId|posId". Adding or editing a
     * collection writes through the repository, refetches the POS detail, drops that POS's cached
     * activity and reloads it. The linked POS list is fetched once per network unless forced. Every
     * load runs in viewModelScope, and failures become ui.error.
     */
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
            _ui.update { it.copy(posLinked = cached, posLoading = false) }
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
                refreshing = force,
                posLoading = !force,
            )
        }
        viewModelScope.launch {
            try {
                val list = repo.linkedPos(nid)
                linkedCache[nid] = list
                _ui.update { it.copy(posLinked = list, refreshing = false, posLoading = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the cache is left unchanged and both progress flags are cleared so no
                // spinner remains.
                _ui.update { it.copy(error = uiMessage(e), refreshing = false, posLoading = false) }
            }
        }
    }

    private fun searchIdentity(): String {
        val state = _ui.value
        // A null selection prints as "null"; selected id "n1", query "ab" and empty city give
        // "n1|ab|".
        return "${state.selected?.id}|${state.posQuery}|${state.posCity}"
    }

    /*
     * Runs the PoS outlet search and loads the lines page for whichever network is selected in the
     * shared `_ui` state flow. Each repository call runs in `viewModelScope`, and its result is
     * written into `_ui` only while the same network is still selected. `loadLines` fetches a page and
     * hands it to `applyLines`. `applyLines` caches the page, picks which report to show, and tracks
     * the server's instant-report state through `generatingNetworkId` and `handledInstant`.
     * `searchPos` remembers the last successful search identity so that repeated non-forced calls do
     * nothing.
     */
    /** Searches the PoS outlets of the selected network. Without force, a search with an unchanged identity is skipped. */
    private fun searchPos(force: Boolean = false) {
        val id = _ui.value.selected?.id ?: return
        val q = _ui.value.posQuery
        val c = _ui.value.posCity
        val key = searchIdentity()
        // For example, if `searchIdentity()` returns the same key as the last successful search
        // and `force` is false, nothing is sent.
        if (!force && searchKey == key) return
        _ui.update { it.copy(refreshing = force, searchLoading = !force) }
        // A newer search replaces one still in flight, so an older reply never lands last.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            try {
                val page = repo.searchPos(id, q, c)
                // The key is stored only after success, so a failed search is retried even when it
                // is not forced.
                searchKey = key
                _ui.update {
                    it.copy(posSearch = page.outlets, posCities = page.cities, refreshing = false, searchLoading = false)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine is not shown as an error.
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e), refreshing = false, searchLoading = false) }
            }
        }
    }

    /** Load the lines page of the selected network. Without pull an already loaded page is kept; a new load cancels the previous one. */
    fun loadLines(pull: Boolean = false) {
        val id = _ui.value.selected?.id ?: return
        // When `pull` is false and a page is already loaded, the call does nothing; `retryLines`
        // depends on this.
        if (!pull && _ui.value.lines != null) return
        _ui.update {
            it.copy(
                linesLoading = !pull && it.lines == null,
                refreshing = pull,
            )
        }
        // Cancelling the previous job stops an older, slower response from overwriting a newer
        // page.
        linesJob?.cancel()
        linesJob = viewModelScope.launch {
            try {
                val out = repo.lines(id)
                // The page is cached even if the user switched networks meanwhile; `applyLines`
                // leaves the UI alone in that case.
                applyLines(id, out)
                if (_ui.value.selected?.id != id) return@launch
                // Keep the error that applyLines set for an instant-report failure it has just handled.
                val stateFailure = out.instant_state == "failed" && handledInstant[id] == out.instant_generation
                _ui.update {
                    it.copy(error = if (stateFailure) it.error else null, linesLoading = false, refreshing = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (_ui.value.selected?.id != id) return@launch
                _ui.update {
                    it.copy(error = uiMessage(e), linesLoading = false, refreshing = false)
                }
            }
        }
    }

    fun retryLines() = loadLines()

    /** Cache a lines page and, if its network is still selected, show it together with the chosen report and the instant report state. */
    private fun applyLines(networkId: String, page: LinesPageOut, showLatest: Boolean = false) {
        linesCache[networkId] = page
        page.latest?.let { lineReportCache.set(it.id, it) }
        if (_ui.value.selected?.id != networkId) return
        // Keep the shown report while it is still listed, otherwise fall back to the latest one.
        val current = _ui.value.lineReportId
        // Example: the shown report "r2" is still in `page.reports`, so it stays; if it has
        // dropped out, or `showLatest` is true, `page.latest?.id` is used.
        val lineReportId = current?.takeIf { !showLatest && page.reports.any { report -> report.id == it } }
            ?: page.latest?.id
        val body = lineReportId?.let { lineReportCache.get(it) }
        val generating = page.instant_state == "running"
        // Generation 0 never counts as a failure to show, and each failed generation is reported
        // only once per network.
        val instantFailure = page.instant_state == "failed" && page.instant_generation != 0 && handledInstant[networkId] != page.instant_generation
        if (generating) {
            generatingNetworkId = networkId
        } else if ((page.instant_state == "done" || page.instant_state == "failed") && generatingNetworkId == networkId) {
            generatingNetworkId = null
        }
        _ui.update {
            // A report requested for this network stays shown as generating while the server still reports idle.
            val staleClear = generatingNetworkId == networkId && it.generatingReport && page.instant_state == "idle"
            it.copy(
                lines = page,
                generatingReport = generating || staleClear,
                lineReport = body,
                lineReportId = lineReportId,
            )
        }
        // The chosen report is not cached yet, so fetch it.
        if (lineReportId != null && body == null && _ui.value.selected?.id == networkId) {
            openLineReport(lineReportId)
        }
        if (instantFailure) {
            // The generation is recorded before the error is shown, so later reloads with the same
            // failed generation stay quiet.
            handledInstant[networkId] = page.instant_generation
            _ui.update {
                it.copy(error = describeApiDetail(409, page.instant_error ?: "report_failed"))
            }
        }
        // Polling for the running report starts only while the Lines tab is open.
        if (generating && _ui.value.tab == OwnerTab.Lines) followInstantReport(expectRunning = true)
    }

    /*
     * Edits the lines of the network currently selected in the UI state. Each action reads the
     * selected network's id, runs the repository call in viewModelScope, then fetches that network's
     * lines again and passes them to applyLines. The variants with a callback report success or a
     * uiMessage to the caller, while the others write failures into the state's error field. Nothing
     * happens when no network is selected.
     */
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

    /*
     * Starts a line-report generation for the selected network, then polls the repository's
     * instant-report status and keeps a single OwnerUi state flow up to date for the screen.
     * generateLineReport asks the repository to start the report. If the same network and the Lines
     * tab are still shown, it hands over to followInstantReport, which runs watchInstantReport in one
     * cancellable job. The watcher loads the lines on "done" and clears generatingReport through
     * endGeneration in every other outcome. handledInstant and generatingNetworkId are shared between
     * these calls, so a finished generation is not applied twice and only the network being generated
     * is cleared.
     */
    fun generateLineReport() {
        // With no selected network there is nothing to generate, so the call does nothing.
        val netId = _ui.value.selected?.id ?: return
        generatingNetworkId = netId
        _ui.update { it.copy(generatingReport = true, error = null) }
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
                    else st.copy(generatingReport = false, error = e.uiMessage())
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
            if (_ui.value.selected?.id != networkId) return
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
                        if (st.selected?.id != networkId) st else st.copy(generatingReport = true)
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
                    // A failed reload ends the generation with its error instead of escaping
                    // the watch job.
                    val page = try {
                        repo.lines(networkId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        endGeneration(networkId, e.uiMessage())
                        return
                    }
                    applyLines(networkId, page, showLatest = true)
                    _ui.update { st ->
                        if (st.selected?.id != networkId) st
                        else st.copy(generatingReport = false, error = null)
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
            else st.copy(generatingReport = false, error = error ?: st.error)
        }
    }

    /*
     * Holds the owner screen's state in one StateFlow,
     * filled in by repository calls run in viewModelScope. Line reports and ledger pages are kept in
     * in-memory caches, so reopening one repaints at once and a network fetch happens only on a cache
     * miss. Results that arrive late are applied only if the user is still on the same report.
     * Failures other than cancellation become an error message plus a retryUntilMillis time.
     */
    fun openLineReport(reportId: String) {
        // With no selected network there is no id to fetch with, so the call does nothing.
        val id = _ui.value.selected?.id ?: return
        val memory = lineReportCache[reportId]
        _ui.update {
            it.copy(
                lineReportId = reportId,
                lineReport = memory ?: it.lineReport,
                error = null, reportOpenFailed = false, retryUntilMillis = 0L,
            )
        }
        // Cache hit: the report is already shown and no request is made.
        if (memory != null) return
        viewModelScope.launch {
            try {
                val detail = repo.lineReport(id, reportId)
                lineReportCache[reportId] = detail
                _ui.update {
                    // The user may have opened another report while this one loaded, so a stale
                    // result is cached but not shown.
                    if (it.lineReportId == reportId) {
                        it.copy(lineReport = detail, error = null, reportOpenFailed = false)
                    } else it
                }
            } catch (e: CancellationException) {
                // Rethrown so the coroutine still stops when viewModelScope is cancelled, instead
                // of being reported as a page error.
                throw e
            } catch (e: Exception) {
                // On failure, any report left over from the memory fallback is dropped unless its
                // id matches the one requested.
                _ui.update { current ->
                    if (current.lineReportId != reportId) current else current.copy(
                        error = uiMessage(e),
                        retryUntilMillis = retryUntilMillis(e),
                        lineReport = current.lineReport?.takeIf { it.id == reportId },
                        reportOpenFailed = true,
                    )
                }
            }
        }
    }

    internal fun ensureMe() { if (!meLoaded) loadMe() }

    private fun loadMe(force: Boolean = false) {
        if (!force && meLoaded) return
        viewModelScope.launch {
            try {
                val me = repo.me(); meLoaded = true
                // meReady turns true on both success and failure, so the screen stops
                // waiting either way.
                _ui.update { it.copy(meName = me.name, mePhone = me.phone_number, meReady = true) }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { _ui.update { it.copy(error = uiMessage(e), meReady = true) } }
        }
    }

    /** Key of the ledger currently shown: "networkId|channel|sorted,pos". */
    private fun ledgerKey(): String {
        val u = _ui.value
        return ledgerKey(u.selected?.id, u.ledgerChannel, u.ledgerPos)
    }

    /**
     * The pos set is sorted so that set order cannot change the key. For example, network "n1", no
     * channel and pos {"b","a"} give "n1|null|a,b".
     */
    private fun ledgerKey(networkId: String?, channel: String?, pos: Set<String>): String =
        "${networkId}|${channel}|${pos.sorted().joinToString(",")}"

    private fun showLedger(channel: String, pos: Set<String>) {
        val org = _ui.value.selected?.id
        val k = ledgerKey(org, channel, pos)
        // Without a selected network the cache is not consulted.
        val cached = if (org != null) ledgerCache[k] else null
        if (cached != null) {
            val meta = ledgerExtra[k]
            _ui.update {
                // A page with no ledgerExtra entry shows no cursor and ledgerHasMore false.
                it.copy(
                    ledgerChannel = channel, ledgerEntries = cached.entries,
                    ledgerBalance = cached.balance, ledgerTotal = cached.total,
                    ledgerCursor = meta?.first,
                    ledgerHasMore = meta?.second == true, ledgerLoading = false,
                    ledgerPos = pos,
                )
            }
        } else {
            // Clear the previous page while the new one loads.
            _ui.update {
                it.copy(
                    ledgerChannel = channel, ledgerEntries = emptyList(), ledgerBalance = null,
                    ledgerTotal = null, ledgerCursor = null,
                    ledgerHasMore = false, ledgerLoading = org != null,
                    ledgerPos = pos,
                )
            }
            // With no network, the page stays empty and ledgerLoading stays false.
            if (org != null) loadLedger(reset = true)
        }
    }

    /** Shows the cached page for the current ledger key, or loads it. */
    private fun ensureLedger() {
        // The key is built from the channel and pos already in the UI state, whereas showLedger
        // builds it from new values.
        val key = ledgerKey()
        val cached = ledgerCache[key]
        if (cached != null) {
            val meta = ledgerExtra[key]
            _ui.update {
                it.copy(
                    ledgerEntries = cached.entries, ledgerBalance = cached.balance,
                    ledgerTotal = cached.total, ledgerCursor = meta?.first,
                    ledgerHasMore = meta?.second == true, ledgerLoading = false,
                )
            }
            return
        }
        // On a miss, the current entries stay on screen while loadLedger runs, and no network
        // check is made here.
        loadLedger(reset = true)
    }

    /*
     * Keeps the owner screen's state in a single StateFlow and fills it from the repository. Ledger
     * pages are fetched in a coroutine, then either replace or extend the list and are stored in
     * per-key caches. Stock and import messages are shown and cleared again after a delay. Every
     * change goes through _ui.update, so each coroutine applies its edit to the latest state.
     */
    /**
     * With reset, the first 25 entries are fetched with no cursor; otherwise the next 15 after the
     * stored cursor. With pull, the current entries stay visible and only the refreshing flag is
     * raised.
     */
    private fun loadLedger(reset: Boolean, pull: Boolean = false) {
        val networkId = _ui.value.selected?.id ?: return
        val state = _ui.value
        // Paging requests are dropped while a load runs or once no cursor remains, so the same
        // page is never requested twice.
        if (!reset && (state.ledgerLoading || !state.ledgerHasMore)) return
        val cursor = if (reset) null else state.ledgerCursor
        val limit = if (reset) 25 else 15
        val channel = state.ledgerChannel
        // The list is compared sorted later, so a POS set with the same ids in another order still
        // counts as unchanged.
        val posIds = state.ledgerPos.toList()
        val key = ledgerKey()
        // Only a reset cancels the running job, so an older page cannot arrive after the new first
        // page.
        if (reset) ledgerJob?.cancel()
        _ui.update {
            it.copy(
                error = null,
                ledgerEntries = if (reset && !pull) emptyList() else it.ledgerEntries,
                ledgerLoading = !pull,
                refreshing = pull
            )
        }
        ledgerJob = viewModelScope.launch {
            try {
                val page = repo.ledger(networkId, channel, cursor, limit, posIds)
                _ui.update { current ->
                    // Drop the page if the channel, network or POS filter changed while it was loading.
                    if (current.ledgerChannel == channel &&
                        current.selected?.id == networkId &&
                        current.ledgerPos.toList().sorted() == posIds.sorted()
                    ) {
                        // Appending 15 entries to 25 gives 40, and the cache stores that combined
                        // list under the key.
                        val entries = if (reset) page.entries else current.ledgerEntries + page.entries
                        ledgerCache[key] = page.copy(entries = entries)
                        ledgerExtra[key] = page.next_cursor to (page.next_cursor != null)
                        // When appending, a null balance or total keeps the previous value, while
                        // a reset takes the page's values even when they are null.
                        current.copy(
                            ledgerEntries = entries,
                            ledgerBalance = if (reset) page.balance else page.balance ?: current.ledgerBalance,
                            ledgerTotal = if (reset) page.total else page.total ?: current.ledgerTotal,
                            ledgerCursor = page.next_cursor,
                            ledgerHasMore = page.next_cursor != null,
                            ledgerLoading = false,
                            refreshing = false
                        )
                    } else {
                        // A stale page is discarded, but the flags still clear so the spinner
                        // stops.
                        current.copy(ledgerLoading = false, refreshing = false)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled reset is not shown as an error.
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(error = uiMessage(e), ledgerLoading = false, refreshing = false) }
            }
        }
    }

    /**
     * The message clears after 4 s only if it is unchanged, and the previous timer is cancelled,
     * so a newer message keeps its full time.
     */
    private fun flashStock(text: String) {
        _ui.update { it.copy(stockMessage = text) }
        stockFlashJob?.cancel()
        stockFlashJob = viewModelScope.launch {
            delay(4000L)
            _ui.update { if (it.stockMessage == text) it.copy(stockMessage = null) else it }
        }
    }

    /**
     * Works like flashStock, but for importResult.
     */
    internal fun flashImport(text: String) {
        _ui.update { it.copy(importResult = text) }
        importFlashJob?.cancel()
        importFlashJob = viewModelScope.launch {
            delay(4000L)
            _ui.update { if (it.importResult == text) it.copy(importResult = null) else it }
        }
    }
}
