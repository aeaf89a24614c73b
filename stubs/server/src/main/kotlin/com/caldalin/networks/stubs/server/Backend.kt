/*
 * Stand-in for the Owner App's backend (not available here): the in-memory state and the routing of
 * every method+path that OwnerApi calls under /network/v1, plus accounts, sessions and one-time
 * codes. Networks, stock, POS and ledger are in Networks.kt; lines and line reports in Lines.kt.
 * OwnerStubServer calls handle() under this object's lock, one request at a time.
 */
package com.caldalin.networks.stubs.server

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonElement

internal class Account(val phone: String, val name: String, var password: String) {
    /** Android ids that passed a code once; signing in from one of them needs no code. */
    val devices = mutableSetOf<String>()
}

/** One code sent for a purpose (login, register, forgot, account); a register challenge carries the new account. */
internal class Challenge(
    val id: String,
    val purpose: String,
    val phone: String,
    val code: String,
    val sentAt: Instant,
    val account: Account?,
    val name: String = "",
    val password: String = "",
    val device: String = "",
)

internal class Ticket(val purpose: String, val account: Account, val until: Instant)

internal class Backend(val ref: Reference) {

    var baseUrl = ""
    private var offset = 0L
    private val random = SecureRandom()
    private var seq = 100L

    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val tickets = mutableMapOf<String, Ticket>()
    private val codes = mutableMapOf<String, String>()
    val networks = mutableListOf<Network>()

    fun now(): Instant = Instant.now().plusSeconds(offset).truncatedTo(ChronoUnit.MILLIS)

    @Synchronized
    fun advance(seconds: Long) {
        offset += seconds
    }

    @Synchronized
    fun lastCode(phone: String): String? = codes[phone]

    /** Ids grow with time, so they also order ledger and activity pages. */
    fun nextId(): Long = ++seq

    private fun secret(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun handle(method: String, s: List<String>, r: Req): JsonElement {
        fun on(m: String, pattern: String): Boolean {
            val p = pattern.split('/')
            return m == method && p.size == s.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        }
        when {
            on("GET", "support") -> return obj("whatsapp" to ref.support_whatsapp)
            on("POST", "login") -> return login(r)
            on("POST", "login/otp") -> return verifyLogin(r)
            on("POST", "login/otp/resend") -> return loginOut(resend(r, "login"))
            on("POST", "register") -> return register(r)
            on("POST", "register/otp") -> return verifyRegister(r)
            on("POST", "register/otp/resend") -> return loginOut(resend(r, "register"))
            on("POST", "password/forgot") -> return forgot(r)
            on("POST", "password/forgot/resend") -> return codeOut(resend(r, "forgot"))
            on("POST", "password/forgot/verify") -> return ticketOut(verify(r, "forgot", null))
            on("POST", "password/reset") -> return useTicket(r, "forgot", null)
        }
        val me = r.token?.let(tokens::get) ?: throw ApiError(401, "unauthorized")
        when {
            on("POST", "logout") -> return obj().also { tokens.remove(r.token) }
            on("GET", "me") -> return obj("name" to me.name, "phone_number" to me.phone)
            on("POST", "account/password/otp/send") -> return sendAccountCode(me)
            on("POST", "account/password/otp/verify") -> return ticketOut(verify(r, "account", me))
            on("POST", "account/password") -> return useTicket(r, "account", me)
            on("GET", "catalog") -> return catalog(me)
            on("GET", "networks") -> return obj("networks" to networks.filter { it.owner === me }.map(::networkOut))
            on("POST", "networks") -> return createNetwork(me, r)
        }
        if (s.size < 2 || s[0] != "networks") throw ApiError(404, "not_found")
        val n = networks.find { it.id == s[1] && it.owner === me } ?: throw ApiError(404, "not_found")
        return when {
            on("GET", "networks/*") -> dashboard(n)
            on("PATCH", "networks/*/widget-color") -> setWidgetColor(n, r)
            on("POST", "networks/*/categories") -> addCategory(n, r)
            on("DELETE", "networks/*/categories/*") -> deleteCategory(n, s[3])
            on("POST", "networks/*/categories/*/pos-pricing") -> setCategoryPos(n, s[3], r)
            on("POST", "networks/*/cards") -> uploadCards(n, r)
            on("GET", "networks/*/ledger") -> ledger(n, r)
            on("GET", "networks/*/sales") -> sales(r)
            on("GET", "networks/*/pos") -> searchPos(n, r)
            on("GET", "networks/*/pos/linked") -> linkedPos(n)
            on("POST", "networks/*/pos/*/request") -> requestPos(n, s[3])
            on("GET", "networks/*/pos/*") -> posDetail(n, s[3])
            on("GET", "networks/*/pos/*/activity") -> posActivity(n, s[3], r)
            on("POST", "networks/*/pos/*/collections") -> addCollection(n, s[3], r)
            on("POST", "networks/*/pos/*/collections/*") -> editCollection(n, s[3], s[5], r)
            on("POST", "networks/*/pos-margin") -> setPosMargin(n, r)
            on("GET", "networks/*/lines") -> linesPage(n)
            on("POST", "networks/*/lines") -> addLine(n, r)
            on("PATCH", "networks/*/lines/*") -> changeLine(n, s[3], r)
            on("DELETE", "networks/*/lines/*") -> deleteLine(n, s[3])
            on("POST", "networks/*/line-times") -> saveTimes(n, r)
            on("POST", "networks/*/line-reports") -> startInstant(n)
            on("GET", "networks/*/line-reports/instant") -> instantOut(n.also(::tick))
            on("GET", "networks/*/line-reports/*") -> lineReport(n, s[3])
            else -> throw ApiError(404, "not_found")
        }
    }

    // ── Accounts and one-time codes ──────────────────────────────────────────

    private fun login(r: Req): JsonElement {
        val a = accounts.find { it.phone == r.str("phone").trim() }
        if (a == null || a.password != r.str("password")) throw ApiError(400, "invalid_credentials")
        val device = r.opt("android_id").orEmpty()
        if (device.isNotEmpty() && device in a.devices) return obj("token" to issue(a))
        return loginOut(send("login", a.phone, a, device = device))
    }

    private fun verifyLogin(r: Req): JsonElement {
        val c = verify(r, "login", null)
        val a = c.account!!
        if (c.device.isNotEmpty()) a.devices += c.device
        return obj("token" to issue(a))
    }

    private fun register(r: Req): JsonElement {
        val name = r.str("name").trim()
        val phone = r.str("phone").trim()
        val password = r.str("password")
        if (name.isEmpty() || phone.isEmpty()) throw ApiError(400, "validation_error")
        if (password.length < 6) throw ApiError(400, "invalid_password")
        if (accounts.any { it.phone == phone }) throw ApiError(409, "phone_taken")
        return loginOut(send("register", phone, null, name, password, r.opt("android_id").orEmpty()))
    }

    private fun verifyRegister(r: Req): JsonElement {
        val c = verify(r, "register", null)
        if (accounts.any { it.phone == c.phone }) throw ApiError(409, "phone_taken")
        val a = Account(c.phone, c.name, c.password)
        if (c.device.isNotEmpty()) a.devices += c.device
        accounts += a
        return obj("token" to issue(a))
    }

    private fun forgot(r: Req): JsonElement {
        val a = accounts.find { it.phone == r.str("phone").trim() } ?: throw ApiError(404, "not_found")
        return codeOut(send("forgot", a.phone, a))
    }

    /** Sending and resending are one call here; a new code waits out the resend time of the last one. */
    private fun sendAccountCode(me: Account): JsonElement {
        challenges.values.find { it.purpose == "account" && it.account === me }?.let {
            waitOut(it)
            challenges.remove(it.id)
        }
        return codeOut(send("account", me.phone, me))
    }

    private fun issue(a: Account): String = secret(24).also { tokens[it] = a }

    private fun send(
        purpose: String, phone: String, account: Account?, name: String = "", password: String = "", device: String = "",
    ): Challenge {
        val code = (1..6).joinToString("") { random.nextInt(10).toString() }
        val c = Challenge(secret(16), purpose, phone, code, now(), account, name, password, device)
        challenges[c.id] = c
        codes[phone] = code
        println("SMS to $phone: $code")
        return c
    }

    /** A resend replaces the challenge with a new one and a new code, once the wait is over. */
    private fun resend(r: Req, purpose: String): Challenge {
        val old = challenges[r.str("challenge")]?.takeIf { it.purpose == purpose } ?: throw ApiError(400, "otp_expired")
        waitOut(old)
        challenges.remove(old.id)
        return send(purpose, old.phone, old.account, old.name, old.password, old.device)
    }

    private fun waitOut(c: Challenge) {
        val left = c.sentAt.plusSeconds(ref.otp.resend_after.toLong()).toEpochMilli() - now().toEpochMilli()
        if (left > 0) throw ApiError(429, "rate_limited", (left + 999) / 1000)
    }

    /**
     * A right code uses the challenge up; an unknown, used or replaced challenge, or a timed-out
     * code, is otp_expired. A timed-out challenge can still be resent.
     */
    private fun verify(r: Req, purpose: String, account: Account?): Challenge {
        val c = challenges[r.str("challenge")]
            ?.takeIf { it.purpose == purpose && (account == null || it.account === account) }
            ?: throw ApiError(400, "otp_expired")
        if (now() > c.sentAt.plusSeconds(ref.otp.code_seconds)) throw ApiError(400, "otp_expired")
        if (r.str("otp").trim() != c.code) throw ApiError(400, "invalid_otp")
        challenges.remove(c.id)
        return c
    }

    private fun ticketOut(c: Challenge): JsonElement {
        val id = secret(16)
        tickets[id] = Ticket(c.purpose, c.account!!, now().plusSeconds(ref.otp.ticket_seconds))
        return obj("ticket" to id)
    }

    /** A ticket sets the password once; every session of the account ends with it. */
    private fun useTicket(r: Req, purpose: String, account: Account?): JsonElement {
        val id = r.str("ticket")
        val t = tickets[id]?.takeIf { it.purpose == purpose && (account == null || it.account === account) && now() < it.until }
            ?: throw ApiError(400, "otp_expired")
        val password = r.str("new_password")
        if (password.length < 6) throw ApiError(400, "invalid_password")
        tickets.remove(id)
        t.account.password = password
        tokens.values.removeAll { it === t.account }
        return obj()
    }

    private fun loginOut(c: Challenge) =
        obj("challenge" to c.id, "otp_required" to true, "debug" to true, "resend_after" to ref.otp.resend_after)

    private fun codeOut(c: Challenge) = obj("challenge" to c.id, "debug" to true, "resend_after" to ref.otp.resend_after)

    companion object {
        val ADEN: ZoneId = ZoneId.of("Asia/Aden")

        fun iso(i: Instant): String = i.truncatedTo(ChronoUnit.SECONDS).toString()

        fun money(v: BigDecimal): String = v.setScale(2, RoundingMode.HALF_UP).toPlainString()

        fun plain(v: BigDecimal): String = v.stripTrailingZeros().toPlainString()

        fun positive(s: String?): BigDecimal? = s?.trim()?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
    }
}
