/*
 * Shows the empty state for a list with no categories, and offers an add button that sets the
 * caller's shared adding flag to true.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.EmptyCategoriesItem(locked: Boolean, adding: MutableState<Boolean>) {
    EmptyState(
        Icons.Outlined.Inventory2, "لا فئات بعد",
        "أنشئ فئة بسعر الكرت، ثم أضف إليها الكروت."
    ) {
        // When locked, only the text shows and there is no way to start adding.
        if (!locked) {
            PrimaryButton(
                "إضافة فئة", { adding.value = true },
                icon = Icons.Rounded.Add
            )
        }
    }
}
