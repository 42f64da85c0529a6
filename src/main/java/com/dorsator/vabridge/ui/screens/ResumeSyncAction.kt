/*
 * Passes every no-argument invocation through to resumeSync on the stored view model.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to resumeSync().
 */
internal class ResumeSyncAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.resumeSync()
    }
}
