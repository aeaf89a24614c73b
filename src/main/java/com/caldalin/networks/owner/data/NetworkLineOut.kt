/*
 * Models one serialized line record: id, mobile and kind are required, and absent fields decode to
 * empty strings, false or null.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class NetworkLineOut(
    val id: String,
    val mobile: String,
    val kind: String,
    val kind_label: String = "",
    val icon_url: String = "",
    val is_active: Boolean = false,
    val created_at: String = "",
    val trial_ends_at: String? = null,
    val charge: LineChargeOut? = null,
)
