/*
 * Serializable record of one network whose snake_case properties mirror the field names; only id
 * and name are required, and the rest take their defaults when absent while decoding.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class NetworkOut(
    val id: String,
    val name: String,
    val is_active: Boolean = true,
    val billing_mode: String = "reseller",
    val city: String? = null,
    val platform_balance: String? = null,
    val pos_balance: String? = null,
    val categories: Int = 0,
    val short_categories: Int = 0,
)
