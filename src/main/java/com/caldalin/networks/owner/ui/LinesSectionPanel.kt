/*
 * Draws every network line as a row inside one panel with zero padding, used as a single lazy list
 * item. Each row's edit and delete callbacks pass that row's line to setEditingLine or
 * setDeletingLine, together with the shared editing and deleting states.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldalin.networks.owner.data.NetworkLineOut

internal class LinesSectionPanel(
    private val lines: List<NetworkLineOut>,
    private val serverUrl: String,
    private val editing: MutableState<NetworkLineOut?>,
    private val deleting: MutableState<NetworkLineOut?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Panel(pad = PaddingValues(0.dp)) {
            lines.forEachIndexed { index, line ->
                if (index > 0) Divider(Modifier.padding(start = 72.dp))
                LineRow(
                    line,
                    serverUrl,
                    { setEditingLine(editing, line) },
                    { setDeletingLine(deleting, line) }
                )
            }
        }
    }

}
