/*
 * Stand-in for the Owner App's backend (<base>/network/v1), which cannot be had here: a small HTTP
 * server on 127.0.0.1 built on the JDK's HttpServer. It keeps its state in memory and computes every
 * reply from the requests it got (see Backend). Tests start it in-process on a free port; main runs
 * it standalone. One-time codes are "sent" by printing `SMS to <phone>: <code>` and can be read back
 * with lastCode. Errors answer {"detail":"<key>"} with the HTTP status; a 429 also carries
 * Retry-After and "retry_after".
 */
package com.caldalin.networks.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class OwnerStubServer(private val port: Int = 0) {

    private val backend = Backend(Reference.load())
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** What the app's server-URL setting (server_base_url) takes; the app appends /network/v1 itself. */
    lateinit var baseUrl: String
        private set

    fun start(): OwnerStubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "owner-stub-server").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { serve(it) }
        s.createContext("/static/") { serveStatic(it) }
        s.start()
        server = s
        pool = p
        baseUrl = "http://127.0.0.1:${s.address.port}"
        backend.baseUrl = baseUrl
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** The latest one-time code sent to [phone], or null when none was. */
    fun lastCode(phone: String): String? = backend.lastCode(phone)

    /** Moves the server's clock on, so codes, tickets, trials and schedules can run out in a test. */
    fun advance(seconds: Long) = backend.advance(seconds)

    private fun serve(ex: HttpExchange) {
        var status = 200
        var reply: JsonElement
        try {
            val path = ex.requestURI.rawPath
            if (!path.startsWith(ROOT)) throw ApiError(404, "not_found")
            val segments = path.removePrefix(ROOT).trim('/').split('/')
            val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
            val req = Req(
                query(ex.requestURI.rawQuery),
                ex.requestBody.readBytes().toString(Charsets.UTF_8),
                auth.removePrefix("Bearer ").trim().takeIf { auth.startsWith("Bearer ") && it.isNotEmpty() },
            )
            reply = synchronized(backend) { backend.handle(ex.requestMethod, segments, req) }
        } catch (e: ApiError) {
            status = e.status
            reply = if (e.retryAfter == null) obj("detail" to e.detail)
            else obj("detail" to e.detail, "retry_after" to e.retryAfter)
            e.retryAfter?.let { ex.responseHeaders.add("Retry-After", it.toString()) }
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            reply = obj("detail" to "server_error")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Files that replies name by a relative URL (the line kinds' logos), from this module's resources. */
    private fun serveStatic(ex: HttpExchange) {
        val bytes = javaClass.getResourceAsStream(ex.requestURI.path)?.use { it.readBytes() }
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1)
        } else {
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        ex.close()
    }

    /** Form-decodes the query, keeping every value of a repeated name (pos_id). */
    private fun query(raw: String?): Map<String, List<String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map { part ->
            val (k, v) = part.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }.groupBy({ it.first }, { it.second })

    private companion object {
        const val ROOT = "/network/v1/"
    }
}

/** Standalone run: prints the address to give the app as server_base_url, then the SMS lines. */
fun main(args: Array<String>) {
    val server = OwnerStubServer(args.firstOrNull()?.toInt() ?: 8000).start()
    println("Owner stub server at ${server.baseUrl} (set server_base_url=${server.baseUrl}); Ctrl-C stops it")
    Thread.currentThread().join()
}

/** An error reply: the HTTP status and the detail key the app's ApiException reads. */
internal class ApiError(val status: Int, val detail: String, val retryAfter: Long? = null) : Exception(detail)

/** One request: its query, its JSON body (read on demand) and the bearer token, if any. */
internal class Req(private val query: Map<String, List<String>>, private val text: String, val token: String?) {
    private val body: JsonObject by lazy {
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { throw ApiError(400, "validation_error") }
    }

    fun element(name: String): JsonElement? = body[name]?.takeUnless { it is JsonNull }

    fun opt(name: String): String? = (element(name) as? JsonPrimitive)?.content

    fun str(name: String): String = opt(name) ?: throw ApiError(400, "validation_error")

    fun query(name: String): String? = query[name]?.firstOrNull()

    fun queryAll(name: String): List<String> = query[name].orEmpty()
}

/** A JSON object with the given keys in order; values are strings, numbers, booleans, lists, JSON or null. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to json(it.second) })

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::json))
    else -> error("not JSON: $v")
}
