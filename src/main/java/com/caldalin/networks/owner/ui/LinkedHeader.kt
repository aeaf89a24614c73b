/*
 * Prints one count line for the linked outlets, with the number taken from the list it is given.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.owner.data.PosOutlet

/* Header line in LinkedPane with the number of linked points of sale. */
@Composable
internal fun LazyItemScope.LinkedHeader(outlets: List<PosOutlet>) {
    // The number is just outlets.size in front of a fixed suffix, so 0, 1 and 12 all read the same
    // way apart from the digits. Padding is set only at the start and bottom.
    Text(
        "${outlets.size} \u0646\u0642\u0637\u0629 \u0628\u064a\u0639 \u0645\u0631\u062a\u0628\u0637\u0629 \u0628\u0647\u0630\u0647 \u0627\u0644\u0634\u0628\u0643\u0629",
        modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
        color = Owner.colors.muted,
        fontSize = 13.sp,
    )
}
