package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to cancelRemainingSync(); the target must be a VaBridgeViewModel or invoke
 * throws.
 */
internal class CancelRemainingSyncAction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as VaBridgeViewModel).cancelRemainingSync()
    }
}
