package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to refreshSubmittedSync(); the target must be a VaBridgeViewModel or invoke
 * throws.
 */
internal class RefreshSubmittedSyncAction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as VaBridgeViewModel).refreshSubmittedSync()
    }
}
