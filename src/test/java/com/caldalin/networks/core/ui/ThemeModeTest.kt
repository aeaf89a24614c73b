/*
 * Tests ThemeMode's helpers. Any unknown or null mode acts as SYSTEM. fromStored prefers a stored
 * mode over the old boolean dark flag. The picker's index and at round-trip, and next cycles
 * SYSTEM, LIGHT, DARK, then back to SYSTEM.
 */
package com.caldalin.networks.core.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ThemeModeTest {

    @Test
    fun unknownModesBehaveAsSystem() {
        assertEquals(ThemeMode.SYSTEM, ThemeMode.normalize(null))
        assertEquals(ThemeMode.SYSTEM, ThemeMode.normalize("sepia"))
        // An unknown mode follows systemDark both ways, while DARK and LIGHT ignore it.
        assertTrue(ThemeMode.isDark("bogus", systemDark = true))
        assertFalse(ThemeMode.isDark("bogus", systemDark = false))
        assertTrue(ThemeMode.isDark(ThemeMode.DARK, systemDark = false))
        assertFalse(ThemeMode.isDark(ThemeMode.LIGHT, systemDark = true))
        assertEquals("يتبع إعدادات الجهاز", ThemeMode.hint("bogus"))
    }

    @Test
    fun storedModeWinsOverTheOldDarkFlag() {
        assertEquals(ThemeMode.LIGHT, ThemeMode.fromStored(ThemeMode.LIGHT, true))
        assertEquals(ThemeMode.DARK, ThemeMode.fromStored(null, true))
        // An unknown stored string falls back to the flag, so false gives LIGHT.
        assertEquals(ThemeMode.LIGHT, ThemeMode.fromStored("x", false))
        // With neither a mode nor a flag stored, the result is SYSTEM.
        assertEquals(ThemeMode.SYSTEM, ThemeMode.fromStored(null, null))
    }

    @Test
    fun pickerPositionsMatchLabelsAndCycle() {
        for (mode in listOf(ThemeMode.SYSTEM, ThemeMode.LIGHT, ThemeMode.DARK)) {
            assertEquals(mode, ThemeMode.at(ThemeMode.index(mode)))
        }
        assertEquals("داكن", ThemeMode.labels[ThemeMode.index(ThemeMode.DARK)])
        assertEquals(ThemeMode.LIGHT, ThemeMode.next(ThemeMode.SYSTEM))
        assertEquals(ThemeMode.DARK, ThemeMode.next(ThemeMode.LIGHT))
        // After DARK, next wraps around to the first position.
        assertEquals(ThemeMode.SYSTEM, ThemeMode.next(ThemeMode.DARK))
    }
}
