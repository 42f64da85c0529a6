/*
 * A no-argument function object: each invocation forwards to the view model's
 * dismissRefreshConfirmation, and it holds no state of its own.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to dismissRefreshConfirmation().
 */
internal class DismissRefreshConfirmationAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRefreshConfirmation()
    }
}
