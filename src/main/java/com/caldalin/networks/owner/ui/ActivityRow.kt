/*
 * Models list rows as either a day header or a move entry, each exposing a kind-prefixed key.
 */
package com.caldalin.networks.owner.ui

import com.caldalin.networks.owner.data.PosActivityRow

/** Row type: a day header or a move entry. */
internal sealed interface ActivityRow {
    /**
     * The prefixes keep a day label and a move id distinct even when their text matches.
     */
    val key: String
    data class Day(val label: String) : ActivityRow { override val key = "day:$label" }
    data class Move(val entry: PosActivityRow) : ActivityRow { override val key = "move:${entry.id}" }
}
