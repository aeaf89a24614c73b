package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/**
 * POS-owner activity row. Money columns are kept as strings. Every field
 * after created_at is optional and defaults to null when absent.
 */
@Serializable
data class PosActivityRow(
    val id: String,
    val kind: String,
    val created_at: String,
    val face_amount: String? = null,
    val pos_cost: String? = null,
    val platform_amount: String? = null,
    val owner_amount: String? = null,
    val category_name: String? = null,
    val amount: String? = null,
    val pending_amount: String? = null,
    val status: String? = null,
)
