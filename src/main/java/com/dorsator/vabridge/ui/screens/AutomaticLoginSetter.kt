/*
 * Adapts the view model's setAutomaticLogin into a (Boolean) -> Unit callback that forwards each
 * value as given.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

internal class AutomaticLoginSetter(private val viewModel: VaBridgeViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setAutomaticLogin(enabled)
}
