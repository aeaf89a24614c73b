/*
 * Extension functions that turn transport records into stock models by passing fields
 * positionally, so their order must match the stock constructors.
 */
package com.caldalin.networks.owner.data

import com.caldalin.networks.core.net.JsonHttp
import com.caldalin.networks.core.net.normalizeBaseUrl
import com.caldalin.networks.stock.StockCard
import com.caldalin.networks.stock.StockCategory
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Maps transport models to the stock models. */
fun CategoryOut.toStock() = StockCategory(id, name, sale_price, available_count)

/**
 * The sold flag becomes the status "sold" or "available", and a null from
 * OwnerTime.parseMillis(created_at) falls back to 0L.
 */
fun CardOut.toStock() = StockCard(
    id, category_id, username, password,
    if (sold) "sold" else "available", OwnerTime.parseMillis(created_at) ?: 0L,
)

/*
 * Wraps each HTTP endpoint of a network-owner backend in one suspend method that builds a URL
 * under root(baseUrl), sends a JSON body encoded with http.json where needed, and decodes the
 * reply into a typed result. Unauthenticated calls cover login, registration and password
 * recovery; every later call passes a bearer token. Several calls must run in order: login then
 * verifyOtp, register then registerOtp, forgotPassword then verifyForgot then resetPassword, and
 * sendPasswordOtp then verifyPasswordOtp then setPassword, each passing a challenge or ticket to
 * the next. The class keeps no state of its own beyond http, so one instance can serve any number
 * of base URLs and tokens.
 */

/**
 * Takes baseUrl and token on every call instead of storing them, so switching servers or sessions
 * needs no new instance.
 */
class OwnerApi(private val http: JsonHttp = JsonHttp()) {

    /**
     * Plain GET with no token; the body is decoded straight into SupportOut.
     */
    suspend fun support(baseUrl: String): SupportOut =
        http.json.decodeFromString(http.get(root(baseUrl) + "/support"))

    /**
     * Returns the whole LoginOut, whereas verifyOtp and registerOtp keep only its token field;
     * androidId is sent as android_id in the body.
     */
    suspend fun login(baseUrl: String, phone: String, password: String, androidId: String): LoginOut =
        http.json.decodeFromString(
            http.post(
                root(baseUrl) + "/login",
                http.json.encodeToString(LoginIn(phone = phone, password = password, android_id = androidId)),
            ),
        )

    /**
     * Posts the challenge with the user's otp and discards everything in the decoded LoginOut
     * except token.
     */
    suspend fun verifyOtp(baseUrl: String, challenge: String, otp: String): String {
        val out = http.json.decodeFromString<LoginOut>(
            http.post(
                root(baseUrl) + "/login/otp",
                http.json.encodeToString(OtpIn(challenge = challenge, otp = otp)),
            ),
        )
        return out.token
    }

    suspend fun register(baseUrl: String, body: RegisterIn): LoginOut =
        http.json.decodeFromString(http.post(root(baseUrl) + "/register", http.json.encodeToString(body)))

    /**
     * Returns only the token field of the decoded LoginOut, as verifyOtp does.
     */
    suspend fun registerOtp(baseUrl: String, challenge: String, otp: String): String =
        // Same wire body as login-OTP, different endpoint.
        http.json.decodeFromString<LoginOut>(
            http.post(
                root(baseUrl) + "/register/otp",
                http.json.encodeToString(OtpIn(challenge = challenge, otp = otp)),
            ),
        ).token

    /**
     * Sends only the challenge and decodes the reply as a fresh LoginOut, the same type register
     * returns.
     */
    suspend fun resendRegister(baseUrl: String, challenge: String): LoginOut =
        http.json.decodeFromString(
            http.post(
                root(baseUrl) + "/register/otp/resend",
                http.json.encodeToString(ResendIn(challenge = challenge)),
            ),
        )

    /**
     * Token goes as the third argument of http.get; calls without it, like support, send none.
     */
    suspend fun catalog(baseUrl: String, token: String): CatalogOut =
        http.json.decodeFromString(http.get(root(baseUrl) + "/catalog", token))

    /**
     * The reply is decoded as CreatedNetworkOut only to pull out its id, which is the value later
     * calls take as networkId.
     */
    suspend fun createNetwork(baseUrl: String, token: String, body: CreateNetworkIn): String =
        http.json.decodeFromString<CreatedNetworkOut>(
            http.post(root(baseUrl) + "/networks", http.json.encodeToString(body), token),
        ).id

    suspend fun resendLoginOtp(baseUrl: String, challenge: String): LoginOut =
        http.json.decodeFromString(
            http.post(
                root(baseUrl) + "/login/otp/resend",
                http.json.encodeToString(ResendIn(challenge = challenge)),
            ),
        )

    /**
     * First step of recovery without a session; the PasswordOtpOut it returns is what verifyForgot
     * and resendForgot need.
     */
    suspend fun forgotPassword(baseUrl: String, phone: String): PasswordOtpOut =
        http.json.decodeFromString(
            http.post(
                root(baseUrl) + "/password/forgot",
                http.json.encodeToString(ForgotIn(phone = phone)),
            ),
        )

    suspend fun resendForgot(baseUrl: String, challenge: String): PasswordOtpOut =
        http.json.decodeFromString(
            http.post(
                root(baseUrl) + "/password/forgot/resend",
                http.json.encodeToString(ResendIn(challenge = challenge)),
            ),
        )

    /**
     * Swaps challenge and otp for a ticket, which resetPassword then needs; the rest of TicketOut
     * is dropped.
     */
    suspend fun verifyForgot(baseUrl: String, challenge: String, otp: String): String {
        val out = http.json.decodeFromString<TicketOut>(
            http.post(
                root(baseUrl) + "/password/forgot/verify",
                http.json.encodeToString(OtpIn(challenge = challenge, otp = otp)),
            ),
        )
        return out.ticket
    }

    /**
     * The response body is not read, so this returns Unit once http.post completes.
     */
    suspend fun resetPassword(baseUrl: String, ticket: String, newPassword: String) {
        http.post(
            root(baseUrl) + "/password/reset",
            http.json.encodeToString(PasswordIn(ticket = ticket, new_password = newPassword)),
        )
    }

    /**
     * The server wraps the list in NetworkListOut; only its networks field is returned.
     */
    suspend fun networks(baseUrl: String, token: String): List<NetworkOut> {
        val body = http.get(root(baseUrl) + "/networks", token)
        return http.json.decodeFromString<NetworkListOut>(body).networks
    }

    /**
     * networkId is placed in the path as given, without the q encoding used for query values.
     */
    suspend fun dashboard(baseUrl: String, token: String, networkId: String): DashboardOut =
        http.json.decodeFromString(http.get(root(baseUrl) + "/networks/$networkId", token))

    /**
     * salePrice is sent as a JSON string field, not a number, so any formatting is the caller's.
     */
    suspend fun addCategory(baseUrl: String, token: String, networkId: String, salePrice: String): CategoryOut =
        http.json.decodeFromString(
            http.post(
                root(baseUrl) + "/networks/$networkId/categories",
                http.json.encodeToString(CategoryIn(sale_price = salePrice)),
                token,
            ),
        )

    /**
     * DELETE with no body; nothing from the response is returned.
     */
    suspend fun deleteCategory(baseUrl: String, token: String, networkId: String, categoryId: String) {
        http.delete(root(baseUrl) + "/networks/$networkId/categories/$categoryId", token)
    }

    /**
     * The whole CSV text travels as one string in the cards field; nothing here splits or checks
     * it.
     */
    suspend fun uploadCards(
        baseUrl: String,
        token: String,
        networkId: String,
        categoryId: String,
        csv: String,
    ): CardsOut = http.json.decodeFromString(
        http.post(
            root(baseUrl) + "/networks/$networkId/cards",
            http.json.encodeToString(CardsIn(category_id = categoryId, cards = csv)),
            token,
        ),
    )

    suspend fun sales(
        baseUrl: String,
        token: String,
        networkId: String,
        start: String,
        end: String,
    ): List<SaleOut> {
        // start and end are URL-encoded by q, so values with spaces or colons reach the server
        // intact.
        val body = http.get(
            root(baseUrl) + "/networks/$networkId/sales?start=${q(start)}&end=${q(end)}",
            token,
        )
        return http.json.decodeFromString<SalesOut>(body).sales
    }

    // ── PoS distribution ─────────────────────────────────────────────────────

    suspend fun searchPos(
        baseUrl: String,
        token: String,
        networkId: String,
        q: String,
        city: String,
    ): PosSearchPage = http.json.decodeFromString(
        http.get(
            root(baseUrl) + "/networks/$networkId/pos?q=${q(q)}&city=${q(city)}",
            token,
        ),
    )

    /**
     * Decodes a bare JSON array, unlike networks, which unwraps a list from an object.
     */
    suspend fun linkedPos(baseUrl: String, token: String, networkId: String): List<PosOutlet> =
        http.json.decodeFromString(
            http.get(root(baseUrl) + "/networks/$networkId/pos/linked", token),
        )

    /** Sends a link request for the PoS; returns the link status. */
    suspend fun requestPos(baseUrl: String, token: String, networkId: String, posId: String): String =
        http.json.decodeFromString<LinkStatusOut>(
            http.post(root(baseUrl) + "/networks/$networkId/pos/$posId/request", "{}", token),
        ).status

    /**
     * GET of a single outlet under its network; both ids go into the path unencoded.
     */
    suspend fun posDetail(baseUrl: String, token: String, networkId: String, posId: String): PosDetail =
        http.json.decodeFromString(
            http.get(root(baseUrl) + "/networks/$networkId/pos/$posId", token),
        )

    /**
     * A null or blank cursor means the first page; a later page passes the cursor the previous
     * reply supplied.
     */
    suspend fun posActivity(
        baseUrl: String,
        token: String,
        networkId: String,
        posId: String,
        cursor: String?,
        limit: Int,
    ): PosActivityPage {
        // For limit 50 and cursor "abc" this yields "limit=50&cursor=abc"; with a null cursor just
        // "limit=50".
        val qs = buildString {
            append("limit=$limit")
            if (!cursor.isNullOrBlank()) append("&cursor=${q(cursor)}")
        }
        return http.json.decodeFromString(
            http.get(root(baseUrl) + "/networks/$networkId/pos/$posId/activity?$qs", token),
        )
    }

    /**
     * Margin percent is sent as a string for the whole network, not per category.
     */
    suspend fun setPosMargin(baseUrl: String, token: String, networkId: String, percent: String) {
        http.post(
            root(baseUrl) + "/networks/$networkId/pos-margin",
            http.json.encodeToString(PosMarginIn(percent = percent)),
            token,
        )
    }

    /**
     * mode is always sent; percent and price only when they are not null.
     */
    suspend fun setCategoryPos(
        baseUrl: String,
        token: String,
        networkId: String,
        categoryId: String,
        mode: String,
        percent: String?,
        price: String?,
    ) {
        http.post(
            root(baseUrl) + "/networks/$networkId/categories/$categoryId/pos-pricing",
            http.json.encodeToString(CategoryPosIn(mode = mode, percent = percent, price = price)),
            token,
        )
    }

    /**
     * Posts an amount string for a new collection against one outlet.
     */
    suspend fun addCollection(baseUrl: String, token: String, networkId: String, posId: String, amount: String) {
        http.post(
            root(baseUrl) + "/networks/$networkId/pos/$posId/collections",
            http.json.encodeToString(CollectionIn(amount = amount)),
            token,
        )
    }

    /**
     * Uses POST to the collection's own path with the same CollectionIn body as addCollection.
     */
    suspend fun editCollection(
        baseUrl: String,
        token: String,
        networkId: String,
        posId: String,
        collectionId: String,
        amount: String,
    ) {
        http.post(
            root(baseUrl) + "/networks/$networkId/pos/$posId/collections/$collectionId",
            http.json.encodeToString(CollectionIn(amount = amount)),
            token,
        )
    }

    /**
     * Authenticated GET returning the current account as MeOut.
     */
    suspend fun me(baseUrl: String, token: String): MeOut =
        http.json.decodeFromString(http.get(root(baseUrl) + "/me", token))

    /**
     * Signed-in counterpart of forgotPassword: posts an empty JSON object and returns the
     * challenge data for verifyPasswordOtp.
     */
    suspend fun sendPasswordOtp(baseUrl: String, token: String): PasswordOtpOut =
        http.json.decodeFromString(http.post(root(baseUrl) + "/account/password/otp/send", "{}", token))

    /** Verifies the password OTP; returns the reset ticket. */
    suspend fun verifyPasswordOtp(baseUrl: String, token: String, challenge: String, otp: String): String =
        http.json.decodeFromString<TicketOut>(
            http.post(
                root(baseUrl) + "/account/password/otp/verify",
                http.json.encodeToString(OtpIn(challenge = challenge, otp = otp)),
                token,
            ),
        ).ticket

    /**
     * Same PasswordIn body as resetPassword, but sent with the session token to the account path.
     */
    suspend fun setPassword(baseUrl: String, token: String, ticket: String, newPassword: String) {
        http.post(
            root(baseUrl) + "/account/password",
            http.json.encodeToString(PasswordIn(ticket = ticket, new_password = newPassword)),
            token,
        )
    }

    /**
     * posIds may be empty, in which case no pos_id filter is sent.
     */
    suspend fun ledger(
        baseUrl: String,
        token: String,
        networkId: String,
        channel: String,
        cursor: String?,
        limit: Int,
        posIds: List<String>,
    ): LedgerPageOut {
        // Each id becomes its own repeated parameter: ["a","b"] gives "pos_id=a&pos_id=b", and an
        // empty list gives "".
        val posQs = posIds.joinToString("&") { "pos_id=${q(it)}" }
        // With channel "x", limit 20, no cursor and the ids above, the result is
        // "channel=x&limit=20&pos_id=a&pos_id=b".
        val qs = buildString {
            append("channel=${q(channel)}&limit=$limit")
            if (!cursor.isNullOrBlank()) append("&cursor=${q(cursor)}")
            // The separating "&" is added only when posQs has content, so no dangling "&" appears.
            if (posQs.isNotEmpty()) append("&").append(posQs)
        }
        return http.json.decodeFromString(
            http.get(root(baseUrl) + "/networks/$networkId/ledger?$qs", token),
        )
    }

    /**
     * Authenticated GET of the network's lines, decoded as one LinesPageOut with no paging
     * parameters.
     */
    suspend fun lines(baseUrl: String, token: String, networkId: String): LinesPageOut =
        http.json.decodeFromString(http.get(root(baseUrl) + "/networks/$networkId/lines", token))

    /**
     * Posts mobile and kind as strings; the response is not read.
     */
    suspend fun addLine(baseUrl: String, token: String, networkId: String, mobile: String, kind: String) {
        http.post(
            root(baseUrl) + "/networks/$networkId/lines",
            http.json.encodeToString(LineIn(mobile = mobile, kind = kind)),
            token,
        )
    }

    /**
     * DELETE with no body; lineId goes into the path as given.
     */
    suspend fun deleteLine(baseUrl: String, token: String, networkId: String, lineId: String) {
        http.delete(root(baseUrl) + "/networks/$networkId/lines/$lineId", token)
    }

    /**
     * PATCH rather than POST; the color string is sent unchanged as widget_color.
     */
    suspend fun setWidgetColor(baseUrl: String, token: String, networkId: String, color: String) {
        http.patch(
            root(baseUrl) + "/networks/$networkId/widget-color",
            http.json.encodeToString(WidgetColorIn(widget_color = color)),
            token,
        )
    }

    /**
     * PATCH on the line's own path; the number goes in new_mobile.
     */
    suspend fun changeLineNumber(baseUrl: String, token: String, networkId: String, lineId: String, mobile: String) {
        http.patch(
            root(baseUrl) + "/networks/$networkId/lines/$lineId",
            http.json.encodeToString(LineNumberIn(new_mobile = mobile)),
            token,
        )
    }

    /**
     * times is serialized as a JSON array in its given order, with baseline beside it.
     */
    suspend fun saveLineTimes(
        baseUrl: String,
        token: String,
        networkId: String,
        times: List<String>,
        baseline: String?,
    ) {
        http.post(
            root(baseUrl) + "/networks/$networkId/line-times",
            http.json.encodeToString(TimesIn(times = times, baseline = baseline)),
            token,
        )
    }

    /**
     * POST with an empty JSON object; the reply uses the same InstantReportOut type as
     * instantReport's GET.
     */
    suspend fun generateLineReport(baseUrl: String, token: String, networkId: String): InstantReportOut =
        http.json.decodeFromString(
            http.post(root(baseUrl) + "/networks/$networkId/line-reports", "{}", token),
        )

    suspend fun instantReport(baseUrl: String, token: String, networkId: String): InstantReportOut =
        http.json.decodeFromString(
            http.get(root(baseUrl) + "/networks/$networkId/line-reports/instant", token),
        )

    /**
     * Fetches one stored report by reportId, decoded as LineReportOut.
     */
    suspend fun lineReport(baseUrl: String, token: String, networkId: String, reportId: String): LineReportOut =
        http.json.decodeFromString(
            http.get(root(baseUrl) + "/networks/$networkId/line-reports/$reportId", token),
        )

    /**
     * The URL is built outside runCatching, so only the request's own failure is swallowed.
     */
    suspend fun logout(baseUrl: String, token: String) {
        val url = root(baseUrl) + "/logout"
        // Logout failures are ignored.
        runCatching {
            // Any exception from the post is caught and dropped, so logout returns normally even
            // when the server is unreachable.
            http.post(url, "{}", token)
        }
    }

    /**
     * Every endpoint shares this prefix: the normalized base URL followed by "/network/v1".
     */
    private fun root(baseUrl: String) = "${normalizeBaseUrl(baseUrl)}/network/v1"

    /**
     * Form-style UTF-8 encoding for query values, so "a b&c" becomes "a+b%26c".
     */
    private fun q(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8)
}
