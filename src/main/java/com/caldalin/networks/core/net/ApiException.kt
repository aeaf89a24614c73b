/*
 * A reply outside 2xx: the HTTP status, the server's detail key, and the epoch-millisecond time
 * before which a retry is refused (0 when the server named none).
 */
package com.caldalin.networks.core.net

class ApiException(
    val code: Int,
    val detail: String?,
    val retryAt: Long = 0L,
) : Exception(detail ?: "http_$code")
