package com.caldalin.networks.owner.ui

import androidx.compose.ui.graphics.Color

/**
 * Color palette for the owner UI.
 */
data class OwnerColors(
    val dark: Boolean,
    // Surfaces
    val page: Color,
    val surface: Color,
    val raised: Color,
    val line: Color,
    // Ink
    val ink: Color,
    val inkSoft: Color,
    val muted: Color,
    val faint: Color,
    // Brand
    val brand: Color,
    val brandText: Color,
    val brandSoft: Color,
    val hero: Color,
    val brandDeep: Color,
    // States
    val positive: Color,
    val positiveSoft: Color,
    val negative: Color,
    val negativeSoft: Color,
    val warn: Color,
    val warnSoft: Color,
)
