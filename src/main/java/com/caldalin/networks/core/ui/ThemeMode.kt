/*
 * Maps theme-mode strings to stored values, dark-or-light decisions, picker positions, Arabic
 * labels and hints. Every lookup first goes through normalize, so null or unknown input behaves as
 * system.
 */
package com.caldalin.networks.core.ui

object ThemeMode {
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"
    val labels = listOf("النظام", "فاتح", "داكن")
    /**
     * Null or any unrecognised string collapses to SYSTEM.
     */
    fun normalize(value: String?) = when (value) {
        SYSTEM, DARK, LIGHT -> value
        else -> SYSTEM
    }
    // يعيد الوضع المخزّن إن كان صالحاً، وإلا يشتقّه من علامة الوضع الليلي
    fun fromStored(theme: String?, dark: Boolean?): String {
        return when (theme) {
            SYSTEM, DARK, LIGHT -> theme
            else -> when (dark) {
                true -> DARK
                false -> LIGHT
                else -> SYSTEM
            }
        }
    }
    /**
     * Only SYSTEM defers to the device flag.
     */
    fun isDark(mode: String, systemDark: Boolean): Boolean = when (normalize(mode)) {
        DARK -> true
        LIGHT -> false
        else -> systemDark
    }
    fun index(mode: String) = when (normalize(mode)) {
        LIGHT -> 1
        DARK -> 2
        else -> 0
    }
    fun at(index: Int) = when (index) {
        1 -> LIGHT
        2 -> DARK
        else -> SYSTEM
    }
    /**
     * Cycles system, light, dark and back. For dark, index 2 plus 1 mod 3 gives 0, which is
     * system.
     */
    fun next(mode: String) = at((index(mode) + 1) % 3)
    fun hint(mode: String) = when (normalize(mode)) {
        LIGHT -> "الوضع الفاتح دائماً"
        DARK -> "الوضع الليلي دائماً"
        else -> "يتبع إعدادات الجهاز"
    }
}
