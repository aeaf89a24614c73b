/*
 * Serializable registration payload of name, phone and password; android_id has a default, so
 * callers may omit it.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable data class RegisterIn(val name: String, val phone: String, val password: String, val android_id: String = "")
