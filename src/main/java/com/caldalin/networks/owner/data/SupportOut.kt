/*
 * Decodes a support WhatsApp contact; an absent field becomes an empty string.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportOut(
    val whatsapp: String = "",
)
