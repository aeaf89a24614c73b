/*
 * Tests how JsonHttp and OwnerApi turn HTTP failures into exceptions, using a real HttpServer on a
 * free loopback port. Its handler reads status, headers and reply on each request, so a test sets
 * them before each call. The failure helper runs a suspend call and returns what it threw. The
 * tests check ApiException's code and detail, uiMessage and retryUntilMillis for error replies, an
 * expired session and an unreachable server.
 */
package com.caldalin.networks.core.net

import com.caldalin.networks.owner.data.OwnerApi
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** JsonHttp against a real local HTTP server that answers with [status], [headers] and [reply]. */
class JsonHttpTest {
    private var status = 200
    private var headers = mapOf<String, String>()
    private var reply = "{}"

    /**
     * Port 0 lets the system pick a free port, and the handler reads the fields at request time.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val bytes = reply.encodeToByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"

    @After fun stop() = server.stop(0)

    /**
     * An AssertionError is an Error rather than an Exception, so "no exception" escapes the catch
     * and fails the test.
     */
    private fun failure(block: suspend () -> Unit): Throwable = runBlocking {
        try {
            block()
            throw AssertionError("no exception")
        } catch (e: Exception) {
            e
        }
    }

    @Test fun errorReplyMapsToApiExceptionMessageAndRetryDeadline() {
        status = 429
        headers = mapOf("Retry-After" to "30")
        reply = """{"detail":"rate_limited","retry_after":30}"""
        val e = failure { OwnerApi().resendLoginOtp(base, "c1") }
        assertEquals(429, (e as ApiException).code)
        assertEquals("rate_limited", e.detail)
        assertEquals("محاولات كثيرة. حاول لاحقاً", e.uiMessage())
        // Retry-After of 30 puts the deadline about 30 000 ms ahead; the range leaves up to 2 s
        // for the request itself.
        val left = retryUntilMillis(e) - System.currentTimeMillis()
        assertTrue("$left", left in 28_000..30_000)

        // Without the header the body's retry_after counts.
        headers = emptyMap()
        reply = """{"detail":"resend_too_soon","retry_after":5}"""
        val soon = failure { OwnerApi().resendLoginOtp(base, "c1") }
        assertEquals("انتظر قليلاً قبل طلب رمز جديد", uiMessage(soon))
        assertTrue(soon.retryUntilMillis() > System.currentTimeMillis())
    }

    @Test fun unknownOrMissingDetailFallsBackToTheStatus() {
        status = 418
        reply = """{"detail":"brand_new_key"}"""
        // Status 418 with a detail the app does not know gets the generic message.
        assertEquals("تعذر إتمام الطلب", uiMessage(failure { JsonHttp().get(base + "x") }))
        status = 500
        reply = "Internal Server Error"
        val e = failure { JsonHttp().delete(base + "x", "t") }
        assertEquals(null, (e as ApiException).detail)
        assertEquals("خطأ في السيرفر. حاول لاحقاً", e.uiMessage())
        assertEquals(0L, e.retryUntilMillis())
    }

    @Test fun sessionAndNetworkFailuresHaveTheirOwnMessages() {
        assertEquals("انتهت الجلسة. سجّل الدخول من جديد", uiMessage(SessionExpired()))
        // The socket closes when use ends, so nothing should be listening on that port and the
        // connection is refused.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val e = failure { JsonHttp().get("http://127.0.0.1:$closed/x") }
        assertEquals("تعذر الاتصال بالسيرفر", e.uiMessage())
        assertEquals(0L, retryUntilMillis(e))
    }
}
