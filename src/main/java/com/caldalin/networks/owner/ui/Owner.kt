/*
 * Exposes the owner theme colors read from the LocalOwnerColors composition local.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.runtime.Composable

/// Theme accessors for the owner UI.
object Owner {
    val colors: OwnerColors @Composable get() = LocalOwnerColors.current
}
