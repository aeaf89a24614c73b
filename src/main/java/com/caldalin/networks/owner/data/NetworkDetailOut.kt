/*
 * Holds one network's details as a kotlinx-serializable record, where optional fields missing from
 * input decode to their defaults.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class NetworkDetailOut(
    val id: String,
    val name: String,
    val location: String? = null,
    val is_active: Boolean = true,
    val billing_mode: String = "reseller",
    val pos_margin_percent: String = "0",
    val widget_color: String = "#0277bd",
)
