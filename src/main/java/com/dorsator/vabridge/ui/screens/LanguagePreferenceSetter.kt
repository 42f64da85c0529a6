/*
 * Forwards the picked AppLanguagePreference to setLanguagePreference, so the view model call can
 * be passed wherever a function value is expected.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.AppLanguagePreference
import com.dorsator.vabridge.ui.VaBridgeViewModel

internal class LanguagePreferenceSetter(private val viewModel: VaBridgeViewModel) : (AppLanguagePreference) -> Unit {
    override fun invoke(preference: AppLanguagePreference) = viewModel.setLanguagePreference(preference)
}
