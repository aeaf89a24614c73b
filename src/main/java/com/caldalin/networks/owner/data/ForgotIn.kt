/*
 * Serializable one-field payload that carries just a phone number string.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class ForgotIn(val phone: String)
