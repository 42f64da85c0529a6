/*
 * Adapts setColorSchemePreference into a function value, so UI code can pass the chosen
 * AppColorSchemePreference straight through; invoke adds no checks of its own.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.AppColorSchemePreference
import com.dorsator.vabridge.ui.VaBridgeViewModel

internal class ColorSchemePreferenceSetter(private val viewModel: VaBridgeViewModel) : (AppColorSchemePreference) -> Unit {
    override fun invoke(preference: AppColorSchemePreference) {
        viewModel.setColorSchemePreference(preference)
    }
}
