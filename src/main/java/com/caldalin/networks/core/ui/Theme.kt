/*
 * Supplies the app's light and dark colour sets, a type scale using the bundled font, and
 * per-wallet palettes, all driven by one dark flag. T4LTheme picks a ThemeColors value from that
 * flag, tints the system bars, and publishes the flag, the colours and a forced right-to-left
 * direction through composition locals. It then wraps the content in MaterialTheme with a colour
 * scheme built from the same set. The composable colour getters, the one-argument walletPalette
 * and forDepth read those locals, so they follow the active theme only inside T4LTheme and fall
 * back to light values outside it.
 */
package com.caldalin.networks.core.ui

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
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowCompat
import java.util.Locale

/**
 * T4L Wallet colour tokens.
 *
 * Dark and Light differ in the screen background, cards, hairlines, text colours (ink/muted),
 * the accent and the ok/warn/danger colours.
 *
 * All tokens are read via CompositionLocals from [T4LTheme], so every screen/component picks up
 * the chosen palette automatically. The component names (ForestDeep/Leaf/Danger/WarnAmber) return
 * the ACTIVE theme's colours.
 */
internal data class ThemeColors(
    val page: Color,        // screen background
    val surface: Color,     // card base
    val chip: Color,        // solid tinted wash (chips / buttons background)
    val line: Color,        // hairline border / divider
    val accent: Color,      // accent / primary
    val ink: Color,         // primary text
    val muted: Color,       // secondary text / optional labels
    val ok: Color,          // success
    val warn: Color,        // warning
    val danger: Color,      // error
)

/**
 * Chosen when T4LTheme gets dark = false. It is also the default of LocalThemeColors, so colour
 * getters called outside any T4LTheme return these values.
 */
private val LightTheme = ThemeColors(
    page = Color(0xFFF4F5F7),
    surface = Color.White,
    chip = Color(0xFFEEF1F4),
    line = Color(0xFFE2E6EB),
    accent = Color(0xFF667085),
    ink = Color(0xFF1A2330),
    muted = Color(0xFF243044),
    ok = Color(0xFF1F7AE5),
    warn = Color(0xFFB8860B),
    danger = Color(0xFFD6453D),
)

/**
 * Chosen only when T4LTheme gets dark = true. Its fields are also fed into Material's dark colour
 * scheme below.
 */
private val DarkTheme = ThemeColors(
    page = Color(0xFF0B1017),
    surface = Color(0xFF151C26),
    chip = Color(0xFF1E2733),
    line = Color(0xFF2B3544),
    accent = Color(0xFF93A0B3),
    ink = Color(0xFFF4F7FB),
    muted = Color(0xFF3D8BE0),
    ok = Color(0xFF3D8BE0),
    warn = Color(0xFFE8B23A),
    danger = Color(0xFFFF6B63),
)

/**
 * Defaults to false, so walletPalette(name) and forDepth behave as in light mode when no T4LTheme
 * encloses them. Because the local is static, a new value recomposes the whole provided subtree
 * instead of tracking individual readers.
 */
internal val LocalDarkTheme = staticCompositionLocalOf { false }
/**
 * The light default matches LocalDarkTheme's false default, so the two locals agree when read
 * outside the theme.
 */
internal val LocalThemeColors = staticCompositionLocalOf { LightTheme }

// Cairo — bundled Arabic/Latin font files, mapped per weight so Material 3's typography scale
// keeps its hierarchy.
internal val Cairo = FontFamily(
    Font(R.font.cairo_regular, FontWeight.Normal),
    Font(R.font.cairo_medium, FontWeight.Medium),
    Font(R.font.cairo_semibold, FontWeight.SemiBold),
    Font(R.font.cairo_bold, FontWeight.Bold),
)

// Material 3's default type scale with every role remapped to Cairo (font size/height untouched).
private val T4LTypography = Typography().let { base ->
    base.copy(
        displayLarge = base.displayLarge.copy(fontFamily = Cairo),
        displayMedium = base.displayMedium.copy(fontFamily = Cairo),
        displaySmall = base.displaySmall.copy(fontFamily = Cairo),
        headlineLarge = base.headlineLarge.copy(fontFamily = Cairo),
        headlineMedium = base.headlineMedium.copy(fontFamily = Cairo),
        headlineSmall = base.headlineSmall.copy(fontFamily = Cairo),
        titleLarge = base.titleLarge.copy(fontFamily = Cairo),
        titleMedium = base.titleMedium.copy(fontFamily = Cairo),
        titleSmall = base.titleSmall.copy(fontFamily = Cairo),
        bodyLarge = base.bodyLarge.copy(fontFamily = Cairo),
        bodyMedium = base.bodyMedium.copy(fontFamily = Cairo),
        bodySmall = base.bodySmall.copy(fontFamily = Cairo),
        labelLarge = base.labelLarge.copy(fontFamily = Cairo),
        labelMedium = base.labelMedium.copy(fontFamily = Cairo),
        labelSmall = base.labelSmall.copy(fontFamily = Cairo),
    )
}

// T4L Wallet greys (light): muted body, dark ink that stays legible.
private val LightInk = Color(0xFF1A2330)
/**
 * Used as inkMuted in every light wallet palette. It is separate from ThemeColors.muted, so
 * changing one leaves the other as it is.
 */
private val LightInkMuted = Color(0xFF5C6673)

// T4L Wallet greys (dark): soft light ink (never pure white).
private val DarkInk = Color(0xFFF4F7FB)
/**
 * Used as inkMuted in every dark wallet palette, independent of the dark ThemeColors.muted.
 */
private val DarkInkMuted = Color(0xFFB4BDC9)

/**
 * Each getter reads LocalThemeColors at call time, so it can only be called during composition. It
 * returns the token from the nearest T4LTheme, with the older names mapped onto the neutral fields
 * noted beside ThemeColors.
 */
val ForestDeep: Color @Composable get() = LocalThemeColors.current.page
val ForestMid: Color @Composable get() = LocalThemeColors.current.surface
val DayChip: Color @Composable get() = LocalThemeColors.current.chip
val Line: Color @Composable get() = LocalThemeColors.current.line
val Muted: Color @Composable get() = LocalThemeColors.current.muted
val Leaf: Color @Composable get() = LocalThemeColors.current.accent
val Cream: Color @Composable get() = LocalThemeColors.current.ink
val Ok: Color @Composable get() = LocalThemeColors.current.ok
val WarnAmber: Color @Composable get() = LocalThemeColors.current.warn
val Danger: Color @Composable get() = LocalThemeColors.current.danger

/**
 * Per-wallet theme, keyed by wallet name; unknown wallets fall back to the default palette.
 * [deep]/[mid] are the solid layer colours, [glow]/[bright] the accent colours, and
 * [ink]/[inkMuted] the text colours for the active theme.
 */
data class WalletPalette(
    val deep: Color,
    val mid: Color,
    val glow: Color,
    val bright: Color,
    val ink: Color,
    val inkMuted: Color,
)

/**
 * Each builder returns the dark or light variant from one flag. Every builder passes the same
 * colour for glow and bright and takes its text colours from the shared greys above, not from
 * ThemeColors.
 */
private fun jaibPalette(dark: Boolean): WalletPalette = if (dark) {
    WalletPalette(Color(0xFF4A1C20), Color(0xFF2C1618), Color(0xFFFF5A5F), Color(0xFFFF5A5F), DarkInk, DarkInkMuted)
} else {
    WalletPalette(Color(0xFFF6DCDC), Color(0xFFFDF4F4), Color(0xFFE61E26), Color(0xFFE61E26), LightInk, LightInkMuted)
}

private fun jawaliPalette(dark: Boolean): WalletPalette = if (dark) {
    WalletPalette(Color(0xFF4A3514), Color(0xFF2A1F12), Color(0xFFFFB44A), Color(0xFFFFB44A), DarkInk, DarkInkMuted)
} else {
    WalletPalette(Color(0xFFF6E6C9), Color(0xFFFFF8EE), Color(0xFFF7941E), Color(0xFFF7941E), LightInk, LightInkMuted)
}

private fun oneCashPalette(dark: Boolean): WalletPalette = if (dark) {
    WalletPalette(Color(0xFF4A2A14), Color(0xFF2A1A12), Color(0xFFFF9A4A), Color(0xFFFF9A4A), DarkInk, DarkInkMuted)
} else {
    WalletPalette(Color(0xFFF6DCC8), Color(0xFFFFF6EF), Color(0xFFF27C22), Color(0xFFF27C22), LightInk, LightInkMuted)
}

// Floosak — blue layers with a cyan accent.
private fun floosokPalette(dark: Boolean): WalletPalette = if (dark) {
    WalletPalette(Color(0xFF0F3A4A), Color(0xFF12242C), Color(0xFF3EC6F0), Color(0xFF3EC6F0), DarkInk, DarkInkMuted)
} else {
    WalletPalette(Color(0xFFD4EAF4), Color(0xFFF3FAFD), Color(0xFF00A0D8), Color(0xFF00A0D8), LightInk, LightInkMuted)
}

/**
 * Fallback for any name that matches none of walletPalette's branches, including a blank name.
 */
private fun defaultPalette(dark: Boolean): WalletPalette = if (dark) {
    WalletPalette(Color(0xFF243044), Color(0xFF181E28), Color(0xFF8FB4C9), Color(0xFF8FB4C9), DarkInk, DarkInkMuted)
} else {
    WalletPalette(Color(0xFFE4E9EE), Color(0xFFF7F8FA), Color(0xFF547089), Color(0xFF547089), LightInk, LightInkMuted)
}

/** Pure mapping (no Compose) for any theme flag. */
fun walletPalette(name: String, dark: Boolean): WalletPalette {
    // Normalise alef/yaa variants and strip separators before matching.
    val n = name.trim().lowercase(Locale.ROOT)
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ى', 'ي')
        .replace("-", "").replace("_", "").replace(" ", "")
    // Branches are tried in order and the first match wins, so a name containing tokens of two
    // wallets gets the earlier palette. Matching is by substring: " One Cash Plus" normalises to
    // "onecashplus" and reaches the last named branch through its "onecash" check.
    return when {
        // Lowercasing makes the Latin checks case-insensitive. The Arabic checks depend on the
        // alef and yaa folding above, so spellings with hamza forms still match.
        n.contains("جيب") || n.contains("jaib") -> jaibPalette(dark)
        n.contains("جوالي") || n.contains("jawali") -> jawaliPalette(dark)
        // فلوسك / Floosak
        n.contains("فلوسك") || n.contains("floosok") || n.contains("floos") -> floosokPalette(dark)
        // كاشون / ونكاش / OneCash / One Cash
        n.contains("كاشون") || n.contains("ونكاش") || n.contains("onecash") ||
            (n.contains("كاش") && n.contains("ون")) ||
            (n.contains("one") && n.contains("cash")) -> oneCashPalette(dark)
        else -> defaultPalette(dark)
    }
}

/**
 * Resolve a wallet's theme for the ACTIVE theme (read from [LocalDarkTheme]) — single source of
 * truth for every wallet-coloured surface.
 */
@Composable
fun walletPalette(name: String): WalletPalette = walletPalette(name, LocalDarkTheme.current)

// Shift per nesting level, capped after three levels.
private const val DEPTH_DARK_STEP = 0.14f
/**
 * With a step of 0.14 the cap is reached at depth 3 (3 × 0.14 = 0.42). Every deeper level gets
 * that same shift.
 */
private const val DEPTH_DARK_MAX = 0.42f

/**
 * This wallet, but with its DEEP + MID layers shifted to separate nesting levels: darkened in dark
 * mode, lightened toward white in light mode. The deep layer shifts at 55% of the mid layer's rate.
 */
@Composable
fun WalletPalette.forDepth(depth: Int): WalletPalette {
    // Reads the active theme flag, so the same palette is darkened or lightened depending on the
    // enclosing T4LTheme.
    val dark = LocalDarkTheme.current
    // For example, depth 2 gives h = 0.28, while depth 5 gives 0.70, which is capped to 0.42. A
    // negative depth gives a negative product that is clamped to 0, so the colours stay as they
    // are.
    val h = (depth * DEPTH_DARK_STEP).coerceIn(0f, DEPTH_DARK_MAX)
    // Only deep and mid change; glow, bright and both ink colours are copied unchanged. At depth
    // 2, deep shifts by 0.28 × 0.55 = 0.154 and mid by 0.28.
    return copy(deep = forDepthShift(deep, dark, h * 0.55f), mid = forDepthShift(mid, dark, h))
}

/**
 * One layer's shift by fraction [h]: dark mode scales the colour toward black, light mode blends
 * it toward white. [h] is 0 at the outer frame (no effect).
 */
private fun forDepthShift(c: Color, dark: Boolean, h: Float): Color {
    // Clamps again so that any h outside 0..1 is kept in range. Calls from forDepth never pass
    // more than 0.42.
    val f = h.coerceIn(0f, 1f)
    return if (dark) {
        // Dark mode multiplies each channel by 1 − f, so a channel of 0.5 with f = 0.28 becomes
        // 0.36. Alpha is kept.
        Color(c.red * (1f - f), c.green * (1f - f), c.blue * (1f - f), c.alpha)
    } else {
        // Light mode moves each channel the fraction f of the way to 1, so 0.5 with f = 0.28
        // becomes 0.5 + 0.5 × 0.28 = 0.64. The clamp keeps results in 0..1, and alpha is kept.
        Color(
            red = (c.red + (1f - c.red) * f).coerceIn(0f, 1f),
            green = (c.green + (1f - c.green) * f).coerceIn(0f, 1f),
            blue = (c.blue + (1f - c.blue) * f).coerceIn(0f, 1f),
            alpha = c.alpha,
        )
    }
}

/**
 * Material 3 mapped from the active palette, with a right-to-left layout direction.
 */
@Composable
fun T4LTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The palette comes from the parameter, not from LocalDarkTheme, so this call decides the
    // theme for everything inside it.
    val colors = if (dark) DarkTheme else LightTheme
    val view = LocalView.current
    // Tint the status bar to the page colour and the navigation bar to the surface colour, with the
    // matching light/dark icon contrast.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bars are tinted again whenever
        // dark changes. The whole block is skipped when the view is in edit mode.
        SideEffect {
            // Requires the composition to be hosted in an Activity's view, because the context is
            // cast directly to Activity.
            val window = (view.context as Activity).window
            window.statusBarColor = colors.page.toArgb()
            window.navigationBarColor = colors.surface.toArgb()
            val insetsController = WindowCompat.getInsetsController(window, view)
            // A true flag asks for dark icons, which suit the light page and surface colours. In
            // dark mode the flag is false, so the icons are light.
            insetsController.isAppearanceLightStatusBars = !dark
            insetsController.isAppearanceLightNavigationBars = !dark
        }
    }
    // Right-to-left is forced for all content whatever the device locale. The dark flag and
    // colours provided here are what the colour getters, walletPalette(name) and forDepth read.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalDarkTheme provides dark,
        LocalThemeColors provides colors,
    ) {
        // The scheme is built from the local colors value. Roles not listed keep Material's own
        // defaults for that mode.
        val material = if (dark) {
            // In dark mode, text on primary uses the page colour, and the primary container uses
            // chip with ink text.
            darkColorScheme(
                primary = colors.accent,
                onPrimary = colors.page,
                primaryContainer = colors.chip,
                onPrimaryContainer = colors.ink,
                secondary = colors.muted,
                onSecondary = colors.ink,
                background = colors.page,
                onBackground = colors.ink,
                surface = colors.surface,
                onSurface = colors.ink,
                surfaceVariant = colors.chip,
                onSurfaceVariant = colors.muted,
                error = colors.danger,
                onError = Color.White,
                outline = colors.line,
                outlineVariant = colors.line,
            )
        } else {
            // Light mode puts white text on primary and secondary, and uses a fixed container
            // colour with accent text instead of chip.
            lightColorScheme(
                primary = colors.accent,
                onPrimary = Color.White,
                primaryContainer = Color(0xFFE8EEF4),
                onPrimaryContainer = colors.accent,
                secondary = colors.muted,
                onSecondary = Color.White,
                background = colors.page,
                onBackground = colors.ink,
                surface = colors.surface,
                onSurface = colors.ink,
                surfaceVariant = colors.chip,
                onSurfaceVariant = colors.muted,
                error = colors.danger,
                onError = Color.White,
                outline = colors.line,
                outlineVariant = colors.line,
            )
        }
        // Both modes share the font-mapped type scale, which is built once at file level.
        MaterialTheme(colorScheme = material, typography = T4LTypography, content = content)
    }
}
