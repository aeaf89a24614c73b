/*
 * The POS tab: OwnerPosPane under the title and back action it sends through onChrome (search,
 * outlet detail, activity log; the system back goes there too), and, over the linked outlets, the
 * network-wide POS margin.
 */
package com.caldalin.networks.owner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.PosOutlet

/**
 * Lays out the POS tab as a header slot over the pane, with the header chosen by what the pane
 * last reported through onChrome.
 */
@Composable
internal fun OwnerPosTab(
    ui: OwnerUi,
    onMarginText: (String) -> Unit, onSaveMargin: () -> Unit,
    onOpenSearch: () -> Unit, onCloseSearch: () -> Unit,
    onQuery: (String) -> Unit, onCity: (String) -> Unit,
    onRequest: (PosOutlet) -> Unit,
    onOpen: (PosOutlet) -> Unit, onCloseDetail: () -> Unit,
    onAddCollection: (String) -> Unit, onEditCollection: (String, String) -> Unit,
    onLoadMore: () -> Unit,
) {
    // Title and back action the pane last reported; null means the pane is at its top level, so
    // the margin panel shows instead of a bar.
    var chrome by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    Column(Modifier.fillMaxSize()) {
        when (val c = chrome) {
            null -> Box(Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp)) {
                PosMarginPanel(ui, onMarginText, onSaveMargin)
            }
            else -> {
                // Registered only while a bar shows, so the system back runs the same action as
                // the bar's button; at top level the press passes on.
                BackHandler(onBack = c.second)
                TopBar(c.first, c.second)
            }
        }
        // The weight gives the pane all the height left under the header.
        Box(Modifier.weight(1f)) {
            // onChrome keeps the pair only when both title and back are non-null; either null
            // clears the bar. A null city reaches onCity as an empty string.
            OwnerPosPane(
                ui,
                onChrome = { title, back -> chrome = if (title != null && back != null) title to back else null },
                onOpenSearch, onCloseSearch, onQuery, { onCity(it.orEmpty()) }, onRequest, onOpen, onCloseDetail,
                onAddCollection, onEditCollection, onLoadMore,
            )
        }
    }
}
