/*
 * Exposes clearDiagnosticLogs on the view model as a no-argument callback that calls it once per
 * invocation.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

internal class ClearDiagnosticLogsAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearDiagnosticLogs()
}
