/*
 * Exposes refreshDiagnosticLogFileSize as a no-argument callback; each invocation calls the view
 * model method once.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

internal class RefreshDiagnosticLogFileSizeAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshDiagnosticLogFileSize()
}
