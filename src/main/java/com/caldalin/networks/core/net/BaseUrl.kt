/*
 * Server addresses are stored and joined without surrounding blanks or trailing slashes, so a
 * path can be appended straight after them.
 */
package com.caldalin.networks.core.net

fun normalizeBaseUrl(raw: String): String = raw.trim().trimEnd('/')

@JvmName("normalizeBaseUrlExt")
fun String.normalizeBaseUrl(): String = normalizeBaseUrl(this)
