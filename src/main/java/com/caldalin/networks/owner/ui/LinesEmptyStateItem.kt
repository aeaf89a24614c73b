/*
 * Shows the placeholder for an empty lines list inside a lazy list item: a phone icon, an Arabic
 * title and hint, and an action built from canAdd and the shared adding state.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LinesEmptyStateItem(
    private val canAdd: Boolean,
    private val adding: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        EmptyState(
            Icons.Rounded.PhoneIphone,
            "لا خطوط بعد",
            "أضف رقم خط لتتابع رصيده وتصلك تقارير دورية.",
            action = { LinesEmptyStateAction(canAdd, adding) }
        )
    }

}
