/*
 * Groups the eleven colors of one theme into a single value, which VaBridgeColors swaps as a whole
 * when switching between dark and light.
 */
package com.dorsator.vabridge.ui

import androidx.compose.ui.graphics.Color

internal data class VaBridgePalette(
    val accent: Color,
    val accentSecondary: Color,
    val pageTop: Color,
    val pageBottom: Color,
    val cardFill: Color,
    val cardStroke: Color,
    val cardTextPrimary: Color,
    val cardTextSecondary: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
)
