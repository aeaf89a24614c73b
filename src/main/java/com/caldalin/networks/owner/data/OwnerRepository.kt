/*
 * Sits between the owner screens and OwnerApi, and keeps the signed-in state that the UI watches.
 * Every call first gets the server address from serverUrl, which finds it once, saves it to the
 * settings and then serves it from memory. The sign-in, sign-up and password-reset steps either
 * return AuthStep.Otp for a code step or store the token. Storing the token writes it to
 * SessionStore, mirrors it into token and loads networks. Calls that need a signed-in user go
 * through authed, which reads the stored token and clears all session state when the server
 * answers 401.
 */
package com.caldalin.networks.owner.data

import android.content.Context
import com.caldalin.networks.core.net.ApiException
import com.caldalin.networks.core.net.AuthStep
import com.caldalin.networks.core.net.SessionExpired
import com.caldalin.networks.core.net.androidDeviceId
import com.caldalin.networks.core.net.resolveServerBaseUrl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class OwnerRepository(context: Context) {

    private val app = context.applicationContext
    private val settings = SettingsStore(app)
    private val session = SessionStore(app)
    private val api = OwnerApi()
    /**
     * SupervisorJob keeps a failed background job, such as a failed server lookup in init, from
     * cancelling the token load or the baseUrl and themeMode collectors that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds the first non-blank server address found by serverUrl. Once it is set, serverUrl never
     * looks up the server again for the life of this object.
     */
    private var cachedServer: String? = null

    /** رابط السيرفر المحفوظ في الإعدادات. */
    val baseUrl: StateFlow<String> =
        settings.baseUrl.stateIn(scope, SharingStarted.Eagerly, "")

    /** وضع الثيم؛ الافتراضي "system". */
    val themeMode: StateFlow<String> =
        settings.themeMode.stateIn(scope, SharingStarted.Eagerly, "system")

    /** يُحمَّل من الجلسة عند الإنشاء. */
    val token = MutableStateFlow<String?>(null)
    /**
     * Replaced after each successful sign-in, code check or refreshNetworks. Emptied on logout or
     * on a 401 inside authed.
     */
    val networks = MutableStateFlow<List<NetworkOut>>(emptyList())

    init {
        // The token loads on a background coroutine, so token.value stays null for a short time
        // after construction even when a session is saved.
        scope.launch { token.value = session.token() }
        // يُكتشف السيرفر في الخلفية ويُحفظ في الإعدادات؛ إن تعذّر الاكتشاف فسيُعاد
        // عند الحاجة داخل الدوال (وعندها يظهر الخطأ كالمعتاد).
        scope.launch { runCatching { serverUrl() } }
    }

    /** يحفظ وضع الثيم. */
    suspend fun setTheme(value: String) = settings.setTheme(value)

    /** رقم واتساب الدعم؛ يُرجع نصاً فارغاً إن تعذّر اكتشاف السيرفر. */
    suspend fun supportWhatsapp(rawUrl: String): String {
        // A failed server lookup is turned into "" here, so the caller gets an empty number
        // instead of an exception. An error from api.support itself still propagates.
        val url = runCatching { serverUrl() }.getOrDefault("")
        if (url.isEmpty()) return ""
        return api.support(url).whatsapp
    }

    suspend fun login(rawUrl: String, phone: String, password: String): AuthStep {
        val url = serverUrl()
        // Only the phone is trimmed. The password is sent exactly as typed, together with this
        // device's id.
        val out = api.login(url, phone.trim(), password, androidDeviceId(app))
        return accept(url, out)
    }

    suspend fun verifyOtp(rawUrl: String, challenge: String, otp: String) {
        val url = serverUrl()
        val t = api.verifyOtp(url, challenge, otp.trim())
        if (t.isBlank()) throw IllegalStateException("تعذر تسجيل الدخول")
        // The token is saved before the networks are fetched, so if api.networks throws, the user
        // stays signed in with the old network list.
        session.save(t)
        token.value = t
        networks.value = api.networks(url, t)
    }

    /**
     * A blank token means one of two things: a code step, which needs both otp_required and a
     * non-blank challenge, or a failure. With otp_required true but an empty challenge, the method
     * throws instead of returning Otp.
     */
    private suspend fun accept(url: String, out: LoginOut): AuthStep {
        if (out.token.isBlank()) {
            if (out.otp_required && out.challenge.isNotBlank())
                return AuthStep.Otp(out.challenge, out.debug, out.resend_after)
            throw IllegalStateException("تعذر تسجيل الدخول")
        }
        session.save(out.token)
        token.value = out.token
        // Runs after session.save and token.value, so a failed networks call leaves a stored,
        // visible token behind and still throws to the caller.
        networks.value = api.networks(url, out.token)
        return AuthStep.Ready
    }

    /** يكتشف السيرفر تلقائياً ويحفظه في الإعدادات، ثم يُبقيه في الذاكرة. */
    private suspend fun serverUrl(): String {
        cachedServer?.let { return it }
        val url = resolveServerBaseUrl(false)
        // Nothing is cached on a blank result, so the next call tries the lookup again instead of
        // reusing a failure.
        if (url.isBlank()) throw IllegalStateException("تعذر الاتصال بالسيرفر")
        settings.setBaseUrl(url)
        cachedServer = url
        return url
    }

    suspend fun forgotPassword(rawUrl: String, phone: String): AuthStep.Otp {
        val url = serverUrl()
        settings.setBaseUrl(url)
        val out = api.forgotPassword(url, phone.trim())
        // A blank challenge leaves nothing to verify against, so the method stops here instead of
        // returning an unusable Otp step.
        if (out.challenge.isBlank()) throw IllegalStateException("تعذر إرسال رمز التحقق")
        return AuthStep.Otp(out.challenge, out.debug, out.resend_after)
    }

    suspend fun resendForgot(rawUrl: String, challenge: String): AuthStep.Otp {
        val url = serverUrl()
        val out = api.resendForgot(url, challenge)
        if (out.challenge.isBlank()) throw IllegalStateException("تعذر إرسال رمز التحقق")
        return AuthStep.Otp(out.challenge, out.debug, out.resend_after)
    }

    /** يُرجع تذكرة إعادة التعيين — هنا لا يُمس التوكن. */
    suspend fun verifyForgot(rawUrl: String, challenge: String, otp: String): String {
        val url = serverUrl()
        // ifBlank runs its lambda only for a blank ticket, so the method either returns a
        // non-blank ticket or throws. The session and token are left untouched.
        return api.verifyForgot(url, challenge, otp.trim()).ifBlank {
            throw IllegalStateException("تعذر التحقق من الرمز")
        }
    }

    suspend fun resetPassword(rawUrl: String, ticket: String, newPassword: String) {
        val url = serverUrl()
        api.resetPassword(url, ticket, newPassword)
    }

    /**
     * إنشاء حساب صاحب شبكة. نجاح لم يُطلب فيه التحقق (otp_required=false)
     * حالة غير متوقعة وتُرمى عربياً.
     */
    suspend fun register(rawUrl: String, name: String, phone: String, password: String): AuthStep.Otp {
        val url = serverUrl()
        settings.setBaseUrl(url)
        val out = api.register(
            url,
            RegisterIn(name.trim(), phone.trim(), password, androidDeviceId(app)),
        )
        // The account is accepted only when a code step follows. A success that asks for no code,
        // or that has an empty challenge, is treated as a failure.
        if (!out.otp_required || out.challenge.isBlank())
            throw IllegalStateException("تعذر إنشاء الحساب")
        return AuthStep.Otp(out.challenge, out.debug, out.resend_after)
    }

    suspend fun verifyRegisterOtp(rawUrl: String, challenge: String, otp: String) {
        val url = serverUrl()
        // Works like verifyOtp, so a blank token throws before anything is saved.
        val t = api.registerOtp(url, challenge, otp.trim())
        if (t.isBlank()) throw IllegalStateException("تعذر إنشاء الحساب")
        session.save(t)
        token.value = t
        networks.value = api.networks(url, t)
    }

    suspend fun resendRegister(rawUrl: String, challenge: String): AuthStep.Otp {
        val url = serverUrl()
        val out = api.resendRegister(url, challenge)
        if (out.challenge.isBlank()) throw IllegalStateException("تعذر إرسال رمز التحقق")
        return AuthStep.Otp(out.challenge, out.debug, out.resend_after)
    }

    /**
     * Like every authed call, this throws SessionExpired with no request at all when no token is
     * stored.
     */
    suspend fun catalog(): CatalogOut = authed { url, t -> api.catalog(url, t) }

    suspend fun createNetwork(
        name: String, location: String, cityId: String, mode: String,
    ): String {
        // Blank locations are sent as null, while cityId and mode are sent untouched.
        val networkId = authed { url, t ->
            api.createNetwork(url, t, CreateNetworkIn(name.trim(), location.trim().ifBlank { null }, cityId, mode))
        }
        // فشل تحديث القائمة لا يُفشل إضافةً تمّت.
        try { refreshNetworks() } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        // The id is returned even if the list refresh failed. Cancellation is rethrown so the
        // caller's coroutine still stops.
        return networkId
    }

    suspend fun resendLoginOtp(rawUrl: String, challenge: String): AuthStep.Otp {
        val url = serverUrl()
        val out = api.resendLoginOtp(url, challenge)
        if (out.challenge.isBlank()) throw IllegalStateException("تعذر إرسال رمز التحقق")
        return AuthStep.Otp(out.challenge, out.debug, out.resend_after)
    }

    /**
     * Also copies the token that authed used into token.value. This brings the flow into line with
     * storage if the load in init has not finished yet.
     */
    suspend fun refreshNetworks() = authed { url, t ->
        networks.value = api.networks(url, t)
        token.value = t
    }

    suspend fun dashboard(networkId: String): DashboardOut =
        authed { url, t -> api.dashboard(url, t, networkId) }

    suspend fun addCategory(networkId: String, salePrice: String): CategoryOut =
        authed { url, t -> api.addCategory(url, t, networkId, salePrice) }

    suspend fun deleteCategory(networkId: String, categoryId: String) =
        authed { url, t -> api.deleteCategory(url, t, networkId, categoryId) }

    suspend fun uploadCards(networkId: String, categoryId: String, csv: String): CardsOut =
        authed { url, t -> api.uploadCards(url, t, networkId, categoryId, csv) }

    // ── الخطوط ────────────────────────────────────────────────────────────────

    suspend fun me(): MeOut = authed { url, t -> api.me(url, t) }

    /**
     * Errors other than 401 reach the caller unchanged as ApiException.
     */
    suspend fun lines(networkId: String): LinesPageOut =
        authed { url, t -> api.lines(url, t, networkId) }

    suspend fun addLine(networkId: String, mobile: String, kind: String) =
        authed { url, t -> api.addLine(url, t, networkId, mobile, kind) }

    suspend fun deleteLine(networkId: String, lineId: String) =
        authed { url, t -> api.deleteLine(url, t, networkId, lineId) }

    suspend fun setWidgetColor(networkId: String, color: String) =
        authed { url, t -> api.setWidgetColor(url, t, networkId, color) }

    suspend fun changeLineNumber(networkId: String, lineId: String, mobile: String) =
        authed { url, t -> api.changeLineNumber(url, t, networkId, lineId, mobile) }

    suspend fun saveLineTimes(networkId: String, times: List<String>, baseline: String?) =
        authed { url, t ->
            api.saveLineTimes(
                url, t, networkId,
                times, baseline,
            )
        }

    suspend fun generateLineReport(networkId: String): InstantReportOut =
        authed { url, t -> api.generateLineReport(url, t, networkId) }

    suspend fun instantReport(networkId: String): InstantReportOut =
        authed { url, t -> api.instantReport(url, t, networkId) }

    suspend fun lineReport(networkId: String, reportId: String): LineReportOut =
        authed { url, t -> api.lineReport(url, t, networkId, reportId) }

    /** يطلب رمز تحقق لتغيير كلمة المرور. */
    suspend fun sendPasswordOtp(): AuthStep.Otp {
        // The blank-challenge check runs outside authed, so it throws IllegalStateException and
        // not SessionExpired, and the session is kept.
        val out = authed { url, t -> api.sendPasswordOtp(url, t) }
        if (out.challenge.isBlank()) throw IllegalStateException("تعذر إرسال رمز التحقق")
        return AuthStep.Otp(out.challenge, out.debug, out.resend_after)
    }

    /** تأكيد الرمز. النتيجة: تذكرة لتغيير كلمة المرور. */
    suspend fun verifyPasswordOtp(challenge: String, otp: String): String =
        authed { url, t -> api.verifyPasswordOtp(url, t, challenge, otp.trim()) }
            .ifBlank { throw IllegalStateException("تعذر التحقق من الرمز") }

    /**
     * The server reply is thrown away, and a successful call returns Unit.
     */
    suspend fun setPassword(ticket: String, newPassword: String) {
        authed { url, t -> api.setPassword(url, t, ticket, newPassword) }
    }

    // ── الدفتر + المبيعات ─────────────────────────────────────────────────────

    suspend fun ledger(
        networkId: String, channel: String, cursor: String?, limit: Int, posIds: List<String>,
    ): LedgerPageOut = authed { url, t ->
        api.ledger(url, t, networkId, channel, cursor, limit, posIds)
    }

    /**
     * start and end are passed to the API exactly as given, with no check here.
     */
    suspend fun sales(networkId: String, start: String, end: String): List<SaleOut> =
        authed { url, t -> api.sales(url, t, networkId, start, end) }

    // ── نقاط البيع ───────────────────────────────────────────────────────────

    suspend fun searchPos(networkId: String, q: String, city: String): PosSearchPage =
        authed { url, t -> api.searchPos(url, t, networkId, q, city) }

    suspend fun linkedPos(networkId: String): List<PosOutlet> =
        authed { url, t -> api.linkedPos(url, t, networkId) }

    /**
     * The caller gets the server's string result directly.
     */
    suspend fun requestPos(networkId: String, posId: String): String =
        authed { url, t -> api.requestPos(url, t, networkId, posId) }

    suspend fun posDetail(networkId: String, posId: String): PosDetail =
        authed { url, t -> api.posDetail(url, t, networkId, posId) }

    suspend fun posActivity(
        networkId: String, posId: String, cursor: String?, limit: Int,
    ): PosActivityPage =
        authed { url, t -> api.posActivity(url, t, networkId, posId, cursor, limit) }

    suspend fun setPosMargin(networkId: String, percent: String) =
        authed { url, t -> api.setPosMargin(url, t, networkId, percent) }

    suspend fun setCategoryPos(
        networkId: String, categoryId: String, mode: String, percent: String?, price: String?,
    ) = authed { url, t -> api.setCategoryPos(url, t, networkId, categoryId, mode, percent, price) }

    suspend fun addCollection(networkId: String, posId: String, amount: String) =
        authed { url, t -> api.addCollection(url, t, networkId, posId, amount) }

    suspend fun editCollection(
        networkId: String, posId: String, collectionId: String, amount: String,
    ) = authed { url, t -> api.editCollection(url, t, networkId, posId, collectionId, amount) }

    /**
     * The server call is best effort and uses the token from storage, not token.value.
     */
    suspend fun logout() {
        val url = runCatching { serverUrl() }.getOrDefault("")
        val t = session.token()
        // The server logout is skipped if there is no stored token or no server address, and any
        // failure it raises is ignored.
        if (t != null && url.isNotBlank()) runCatching { api.logout(url, t) }
        // Local state is cleared in every case, so logout ends the local session even when the
        // server cannot be reached.
        session.clear()
        token.value = null
        networks.value = emptyList()
    }

    /**
     * Runs [block] with the server url + session token.
     * A 401 clears the local session state and surfaces [SessionExpired].
     */
    private suspend fun <T> authed(block: suspend (String, String) -> T): T {
        // creds runs outside the try, so server-lookup failures and a missing token are not
        // treated as a 401 and pass straight through.
        val (url, t) = creds()
        try {
            return block(url, t)
        } catch (e: ApiException) {
            // Only 401 ends the session. For example, a 403 or 500 is rethrown as it came, and the
            // token is kept.
            if (e.code == 401) {
                dropSession()
                throw SessionExpired()
            }
            throw e
        }
    }

    /**
     * Clears the same local state as logout, but sends no request to the server.
     */
    private suspend fun dropSession() {
        session.clear()
        token.value = null
        networks.value = emptyList()
    }

    private suspend fun creds(): Pair<String, String> {
        val url = serverUrl() // يكتشف السيرفر تلقائياً عند الحاجة
        // A missing token is reported as SessionExpired, the same error as a 401, so callers
        // handle both cases in one place.
        val t = session.token() ?: throw SessionExpired()
        return url to t
    }
}
