/*
 * Holds the accepted card lines and counts of duplicate and malformed ones.
 */
package com.caldalin.networks.stock

data class CardImport(
    val accepted: List<CardLine>,
    val duplicates: Int,
    val malformed: Int,
)

/** One pasted card: its username and password. */
data class CardLine(val username: String, val password: String)
