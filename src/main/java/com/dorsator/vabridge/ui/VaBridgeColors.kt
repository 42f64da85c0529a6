/*
 * Serves theme colors through getters that read one mutable palette; it starts dark, and calling
 * useDarkTheme swaps the palette, so every color read after that call comes from the new theme.
 */
package com.dorsator.vabridge.ui

import androidx.compose.ui.graphics.Color

/**
 * Centralized color tokens, read from the currently selected dark or light palette.
 */
object VaBridgeColors {
    /**
     * Changed only in useDarkTheme, together with isDarkTheme, so the flag and palette always
     * agree.
     */
    private var palette: VaBridgePalette = DarkVaBridgePalette

    var isDarkTheme: Boolean = true
        private set

    internal fun useDarkTheme(isDark: Boolean) {
        isDarkTheme = isDark
        palette = if (isDark) DarkVaBridgePalette else LightVaBridgePalette
    }

    /**
     * These are computed getters, so a caller that reads again after a theme switch gets the new
     * palette's value.
     */
    val accent: Color get() = palette.accent
    val accentSecondary: Color get() = palette.accentSecondary

    val pageTop: Color get() = palette.pageTop
    val pageBottom: Color get() = palette.pageBottom

    val cardFill: Color get() = palette.cardFill
    val cardStroke: Color get() = palette.cardStroke
    val cardTextPrimary: Color get() = palette.cardTextPrimary
    val cardTextSecondary: Color get() = palette.cardTextSecondary

    val success: Color get() = palette.success
    val warning: Color get() = palette.warning
    val danger: Color get() = palette.danger
}
