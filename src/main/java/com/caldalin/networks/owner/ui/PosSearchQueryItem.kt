/*
 * Renders the outlet search field bound to ui.posQuery. Each edit only goes through onQuery, so
 * the caller must update posQuery for the typed text to show.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.caldalin.networks.owner.OwnerUi

@Composable
private fun LazyItemScope.SearchQueryItem(
    ui: OwnerUi,
    onQuery: (String) -> Unit,
) {
    // The clear button appears only while the query is non-empty. It sends an empty string through
    // onQuery instead of changing state itself.
    InputField(
        ui.posQuery,
        onQuery,
        "ابحث بالاسم أو رقم الجوال",
        leadingIcon = Icons.Rounded.Search,
        trailingIcon = if (ui.posQuery.isNotEmpty()) {
            { IconButton(onClick = { onQuery("") }) { Icon(Icons.Rounded.Close, contentDescription = null) } }
        } else null,
    )
}

/** The search field as the search pane calls it. */
@Composable
internal fun LazyItemScope.PosSearchField(ui: OwnerUi, onQuery: (String) -> Unit) = SearchQueryItem(ui, onQuery)
