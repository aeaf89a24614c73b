package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

// One page of POS activity rows; next_cursor is null when there are no more pages.
@Serializable
data class PosActivityPage(
    val entries: List<PosActivityRow> = emptyList(),
    val next_cursor: String? = null,
)
