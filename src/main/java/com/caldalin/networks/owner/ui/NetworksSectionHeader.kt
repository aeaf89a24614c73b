/*
 * Supplies the lazy-list header item for the user's networks, with a button that adds a network as
 * its action.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private class NetworksSectionHeader(
    private val onAdd: () -> Unit,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.invoke() {
        SectionHeader(
            "شبكاتك",
            action = {
                TonalButton(
                    "إضافة شبكة",
                    onAdd,
                    icon = Icons.Rounded.Add,
                    height = 40.dp,
                )
            },
        )
    }
}

/** The networks list's header item. */
internal fun networksSectionHeader(onAdd: () -> Unit): LazyItemContent = NetworksSectionHeader(onAdd)
