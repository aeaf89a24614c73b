/*
 * Shows importResult as a positive-toned banner with a check-circle icon inside a list item, and
 * renders whatever string it is given.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.runtime.Composable

private class ImportResultBanner(
    private val importResult: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Banner(importResult, Tone.Positive, icon = Icons.Rounded.CheckCircle)
    }
}
