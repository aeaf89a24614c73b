/*
 * Renders a horizontal row of city filter chips from ui.posCities, with an all-cities chip first.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.caldalin.networks.owner.OwnerUi

@Composable
private fun LazyItemScope.CityRowItem(
    ui: OwnerUi,
    onCity: (String) -> Unit,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // An empty posCity means no city filter. So this chip is selected then, and tapping it
            // sends an empty string.
            Chip("كل المدن", ui.posCity.isEmpty()) { onCity("") }
        }
        // A city chip is selected only when it equals posCity exactly, and tapping it reports that
        // city's name.
        items(ui.posCities) { city ->
            Chip(city, ui.posCity == city) { onCity(city) }
        }
    }
}

/** The city chips as the search pane calls them; its onCity also takes no city (null). */
@Composable
internal fun LazyItemScope.PosCityChips(ui: OwnerUi, onCity: (String?) -> Unit) = CityRowItem(ui, onCity)
