/*
 * Function value that triggers retryFailedSync on its view model each time it is invoked.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to retryFailedSync().
 */
internal class RetryFailedSyncAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryFailedSync()
    }
}
