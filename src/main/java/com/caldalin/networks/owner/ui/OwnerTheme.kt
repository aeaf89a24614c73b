/*
 * Builds the owner app's visual theme from one of two fixed palettes. OwnerTheme picks the palette
 * from the caller's dark flag and syncs the system bar icon style to it. It derives a Material3
 * color scheme and the shared core ThemeColors from the same tokens, then provides everything
 * through composition locals before wrapping content in MaterialTheme. The same provider also
 * shrinks density, forces right-to-left layout, and keeps the unscaled density reachable for
 * windows that should not shrink. Screens read the extended palette through LocalOwnerColors.
 */
package com.caldalin.networks.owner.ui

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.caldalin.networks.core.ui.LocalDarkTheme
import com.caldalin.networks.core.ui.LocalThemeColors
import com.caldalin.networks.core.ui.ThemeColors
import com.caldalin.networks.core.ui.Cairo as cairo

/**
 * Palette used when darkTheme is false, and the fallback for LocalOwnerColors outside OwnerTheme.
 * Its brand value matches Dark's, so only the text, soft and deep brand shades change between
 * modes.
 */
private val Light = OwnerColors(
    dark = false,
    page = Color(0xFFF3F5F9),
    surface = Color(0xFFFFFFFF),
    raised = Color(0xFFEEF2F7),
    line = Color(0xFFE2E8F0),
    ink = Color(0xFF0F172A),
    inkSoft = Color(0xFF64748B),
    muted = Color(0xFF94A3B8),
    faint = Color(0xFFCBD5E1),
    brand = Color(0xFF0284C7),
    brandText = Color(0xFF0369A1),
    hero = Color(0xFF0284C7),
    brandSoft = Color(0xFFE0F2FE),
    brandDeep = Color(0xFF0369A1),
    positive = Color(0xFF059669),
    positiveSoft = Color(0xFFD1FAE5),
    negative = Color(0xFFE11D48),
    negativeSoft = Color(0xFFFFE4E6),
    warn = Color(0xFFD97706),
    warnSoft = Color(0xFFFEF3C7),
)

/**
 * Palette used when darkTheme is true; dark is set to true so readers of LocalOwnerColors can
 * branch on the mode without also reading LocalDarkTheme.
 */
private val Dark = OwnerColors(
    dark = true,
    page = Color(0xFF0A0F1A),
    surface = Color(0xFF121A29),
    raised = Color(0xFF1A2436),
    line = Color(0xFF233049),
    ink = Color(0xFFF1F5F9),
    inkSoft = Color(0xFF94A3B8),
    muted = Color(0xFF64748B),
    faint = Color(0xFF475569),
    brand = Color(0xFF0284C7),
    brandText = Color(0xFF38BDF8),
    hero = Color(0xFF0369A1),
    brandSoft = Color(0xFF0C2A42),
    brandDeep = Color(0xFF075985),
    positive = Color(0xFF34D399),
    positiveSoft = Color(0xFF0B3B2E),
    negative = Color(0xFFFB7185),
    negativeSoft = Color(0xFF3F1520),
    warn = Color(0xFFFBBF24),
    warnSoft = Color(0xFF3A2A0A),
)

/**
 * Static local: a new value recomposes the whole providing subtree instead of tracking individual
 * reads, which suits a palette that only flips with the dark flag. Reading it outside OwnerTheme
 * yields Light.
 */
val LocalOwnerColors = staticCompositionLocalOf { Light }

/** The app's ORIGINAL density, captured before [UiScale] is applied. Any surface
 * that draws into its own window — a dropdown menu, dialog, or bottom sheet —
 * must read this (not [androidx.compose.ui.platform.LocalDensity]) so it keeps the
 * full-size metrics instead of inheriting the scaled-down density from the app.
 */
val LocalBaseDensity = staticCompositionLocalOf<androidx.compose.ui.unit.Density?> { null }

/**
 * Globally scales down the whole mobile owner UI. Shrinking the
 * [LocalDensity] makes every `dp`/`sp` across every screen render smaller in
 * one place, without touching each composable.
 */
private const val UiScale = 0.88f

/**
 * Every style uses cairo; Material3 styles not set here (displayLarge, displayMedium,
 * headlineLarge) keep the library defaults. All sizes pass through the scaled density, so
 * bodyLarge's 16.sp renders at the size 14.08sp would have under the unscaled metrics (16 × 0.88).
 */
private val OwnerTypography = Typography(
    displaySmall = TextStyle(fontFamily = cairo, fontWeight = FontWeight.Bold, fontSize = 34.sp, lineHeight = 44.sp),
    headlineMedium = TextStyle(fontFamily = cairo, fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 36.sp),
    headlineSmall = TextStyle(fontFamily = cairo, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 30.sp),
    titleLarge = TextStyle(fontFamily = cairo, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontFamily = cairo, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 24.sp),
    titleSmall = TextStyle(fontFamily = cairo, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontFamily = cairo, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontFamily = cairo, fontSize = 14.sp, lineHeight = 21.sp),
    bodySmall = TextStyle(fontFamily = cairo, fontSize = 12.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontFamily = cairo, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontFamily = cairo, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp),
    labelSmall = TextStyle(fontFamily = cairo, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 16.sp),
)

/**
 * Owner-portal theme: a light and a dark palette mapped onto Material3 plus
 * an extended set of raw colors for the richer surfaces (soft status fills).
 * Also forces RTL and `Cairo`.
 */
@Composable
fun OwnerTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) Dark else Light

    // Match the system bars to the active palette so the status / nav bars
    // aren't a light strip poking out over a dark app (or vice versa).
    val view = LocalView.current
    // Layout previews report edit mode and have no real Activity window, so the bar update is
    // skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar icons are re-applied
        // whenever darkTheme changes.
        SideEffect {
            // The theme must sit directly in an Activity's content, because the view's context is
            // cast to Activity to reach its window.
            val window = (view.context as Activity).window
            val controller = WindowCompat.getInsetsController(window, view)
            // A light appearance means dark bar icons, so it is enabled only for the light
            // palette, keeping icons readable on both backgrounds.
            controller.isAppearanceLightStatusBars = !darkTheme
            controller.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // Material slots are filled from palette tokens: onPrimary and onError are fixed to white,
    // secondary containers reuse the brand soft/text pair, and most surfaceContainer levels
    // collapse onto surface.
    val materialColors = if (darkTheme) {
        darkColorScheme(
            primary = colors.brand,
            onPrimary = Color.White,
            primaryContainer = colors.brandSoft,
            onPrimaryContainer = colors.brandText,
            secondaryContainer = colors.brandSoft,
            onSecondaryContainer = colors.brandText,
            background = colors.page,
            onBackground = colors.ink,
            surface = colors.surface,
            onSurface = colors.ink,
            surfaceVariant = colors.raised,
            onSurfaceVariant = colors.muted,
            error = colors.negative,
            onError = Color.White,
            outline = colors.line,
            outlineVariant = colors.line,
            surfaceContainer = colors.surface,
            surfaceContainerHigh = colors.surface,
            surfaceContainerHighest = colors.raised,
            surfaceContainerLow = colors.surface,
            surfaceContainerLowest = colors.page,
        )
    } else {
        // Same mapping as the dark branch except surfaceContainerLowest, which takes surface here
        // rather than page.
        lightColorScheme(
            primary = colors.brand,
            onPrimary = Color.White,
            primaryContainer = colors.brandSoft,
            onPrimaryContainer = colors.brandText,
            secondaryContainer = colors.brandSoft,
            onSecondaryContainer = colors.brandText,
            background = colors.page,
            onBackground = colors.ink,
            surface = colors.surface,
            onSurface = colors.ink,
            surfaceVariant = colors.raised,
            onSurfaceVariant = colors.muted,
            error = colors.negative,
            onError = Color.White,
            outline = colors.line,
            outlineVariant = colors.line,
            surfaceContainer = colors.surface,
            surfaceContainerHigh = colors.surface,
            surfaceContainerHighest = colors.raised,
            surfaceContainerLow = colors.surface,
            surfaceContainerLowest = colors.surface,
        )
    }

    // Palette for the shared core components, mapped from this app's
    // surface/ink/brand tokens.
    val shared = ThemeColors(
        page = colors.page,
        surface = colors.surface,
        chip = colors.raised,
        line = colors.line,
        muted = colors.muted,
        ink = colors.ink,
        accent = colors.brand,
        ok = colors.positive,
        warn = colors.warn,
        danger = colors.negative,
    )

    // Scale the entire UI down for this subtree (everything below the app root).
    val base = LocalDensity.current
    // base is read before LocalDensity is overridden, so LocalBaseDensity carries the real device
    // value. Only density is multiplied. fontScale is kept, yet sp text still shrinks because it
    // converts through density. Example: a device density of 3.0 becomes 2.64, so 100.dp lays out
    // at 264px instead of 300px. Layout direction is RTL regardless of locale.
    CompositionLocalProvider(
        LocalBaseDensity provides base,
        LocalDensity provides Density(density = base.density * UiScale, fontScale = base.fontScale),
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalDarkTheme provides darkTheme,
        LocalThemeColors provides shared,
        LocalOwnerColors provides colors,
    ) {
        // MaterialTheme is nested inside the provider so its components and content pick up the
        // scaled density and RTL direction.
        MaterialTheme(
            colorScheme = materialColors,
            typography = OwnerTypography,
            content = content,
        )
    }
}
