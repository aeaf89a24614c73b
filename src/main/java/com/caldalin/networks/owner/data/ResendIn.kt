/*
 * Serializable payload holding one required challenge string; decoding fails when it is absent.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable data class ResendIn(val challenge: String)
