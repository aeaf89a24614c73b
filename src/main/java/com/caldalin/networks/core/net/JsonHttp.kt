/*
 * Sends one JSON request with OkHttp on the io dispatcher and returns the reply body as
 * text. A token goes in an Authorization: Bearer header. A status outside 2xx becomes an
 * ApiException carrying the status, the body's detail key and the Retry-After deadline.
 */
package com.caldalin.networks.core.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class JsonHttp(
    /** Replies may carry fields the data classes do not declare. */
    val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun get(url: String, token: String? = null): String = send("GET", url, null, token)

    suspend fun post(url: String, body: String, token: String? = null): String = send("POST", url, body, token)

    suspend fun patch(url: String, body: String, token: String): String = send("PATCH", url, body, token)

    suspend fun delete(url: String, token: String) {
        send("DELETE", url, null, token)
    }

    private suspend fun send(method: String, url: String, body: String?, token: String?): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url)
                .header("Accept", "application/json")
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .method(method, body?.toRequestBody(JSON_TYPE))
                .build()
            client.newCall(request).execute().use { reply ->
                val text = reply.body?.string() ?: ""
                if (!reply.isSuccessful) throw apiError(reply.code, text, reply.header("Retry-After"))
                text
            }
        }

    /** Reads {"detail": key, "retry_after": seconds}; the Retry-After header wins over the body. */
    private fun apiError(code: Int, text: String, retryAfter: String?): ApiException {
        val obj = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        val detail = (obj?.get("detail") as? JsonPrimitive)?.contentOrNull
        val seconds = retryAfter?.trim()?.toLongOrNull()
            ?: (obj?.get("retry_after") as? JsonPrimitive)?.longOrNull
        return ApiException(code, detail, seconds?.let { System.currentTimeMillis() + it * 1_000L } ?: 0L)
    }
}

private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

private val client = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()
