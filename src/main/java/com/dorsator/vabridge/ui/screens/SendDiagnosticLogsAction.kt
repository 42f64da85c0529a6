/*
 * Wraps sendDiagnosticLogs in a no-argument callback that calls the view model method on every
 * invocation.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

internal class SendDiagnosticLogsAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() = viewModel.sendDiagnosticLogs()
}
