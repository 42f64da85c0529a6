package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to retryFailedSync(); the target must be a VaBridgeViewModel or invoke throws.
 */
internal class RetryFailedSyncAction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as VaBridgeViewModel).retryFailedSync()
    }
}
