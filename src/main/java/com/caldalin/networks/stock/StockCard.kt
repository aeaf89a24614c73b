/*
 * Holds one stock card's login and status string, with companion constants naming the available,
 * reserved and sold statuses.
 */
package com.caldalin.networks.stock

data class StockCard(
    val id: String,
    val categoryId: String,
    val username: String,
    val password: String,
    val status: String,
    val createdAt: Long = 0L,
) {
    companion object {
        const val AVAILABLE = "available"
        const val RESERVED = "reserved"
        const val SOLD = "sold"
    }
}
