/*
 * Shows an amount keypad backed by a caller-owned string state, with a button that submits the
 * amount only when it is a positive number.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.DetailPaneItem(
    amountState: MutableState<String>,
    onAdd: (String) -> Unit,
) {
    Panel {
        val amount = amountState.value
        label("Entry")
        Keypad(value = amount, onValue = { amountState.value = it })
        // The button label and enabled flag use the same test. "12.5" passes, while "0", "" and
        // "abc" fail. After onAdd runs, the state is reset to "0" so the next entry starts over.
        PrimaryButton(
            if (amount.toDoubleOrNull()?.let { it > 0 } == true) "Add amount" else "Enter amount",
            icon = Icons.Rounded.Bolt,
            enabled = amount.toDoubleOrNull()?.let { it > 0 } == true,
        ) { onAdd(amount); amountState.value = "0" }
    }
}
