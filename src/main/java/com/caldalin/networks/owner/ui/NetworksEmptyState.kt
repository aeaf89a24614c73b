/*
 * Builds the lazy-list item shown when there are no networks: an Arabic message with buttons to
 * add a network or refresh the list.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Router
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class NetworksEmptyState(
    private val onAdd: () -> Unit,
    private val onRefresh: () -> Unit,
) : LazyItemContent {
    @Composable
    override fun LazyItemScope.invoke() {
        EmptyState(
            Icons.Rounded.Router,
            "لا توجد شبكات",
            "أضف شبكتك لتبدأ، أو اسحب للأسفل للتحديث.",
            action = {
                PrimaryButton("إضافة شبكة", onAdd, icon = Icons.Rounded.Add)
                Spacer(Modifier.height(8.dp))
                TonalButton("تحديث", onRefresh, icon = Icons.Rounded.Refresh)
            },
        )
    }
}

/** The networks list's item shown while the owner has no network. */
internal fun networksEmptyState(onAdd: () -> Unit, onRefresh: () -> Unit): LazyItemContent = NetworksEmptyState(onAdd, onRefresh)
