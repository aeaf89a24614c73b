/*
 * Serializable record of one Pos: its identity, contact details, place, and its sales, collected
 * and owed totals, all as strings.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class PosDetail(
    val id: String,
    val name: String,
    val phone_number: String,
    val city: String,
    val location: String,
    val sales_total: String,
    val collected_total: String,
    val owed: String,
)
