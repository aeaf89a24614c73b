/*
 * Renders one row of a lazy ledger list. A Day row becomes a bold, muted header with extra top
 * padding. An Entry row becomes an EntryRow. Clicking that row writes its entry into the shared
 * openState, so whoever holds that state sees which entry was chosen.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.owner.data.LedgerEntryOut

@Composable
internal fun LazyItemScope.LedgerItemContent(
    items: List<LedgerRow>,
    index: Int,
    openState: MutableState<LedgerEntryOut?>,
) {
    // items[index] throws if index is outside items, so callers must pass an index within the same
    // list they supply.
    when (val row = items[index]) {
        is LedgerRow.Day ->
            Text(
                row.label,
                color = Owner.colors.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
            )
        is LedgerRow.Entry ->
            EntryRow(row, { openState.value = row.entry })
    }
}
