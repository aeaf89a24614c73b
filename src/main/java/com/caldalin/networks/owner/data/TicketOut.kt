/*
 * Serializable one-field payload carrying a ticket string, which may be absent when decoding.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketOut(val ticket: String = "")
