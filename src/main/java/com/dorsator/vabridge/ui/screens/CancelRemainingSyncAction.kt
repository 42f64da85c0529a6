package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to cancelRemainingSync(); the target must be a VaBridgeViewModel or invoke
 * throws.
 */
private class CancelRemainingSyncAction(target: Any?) : FunctionReferenceImpl(
    0,
    target,
    VaBridgeViewModel::class.java,
    "cancelRemainingSync",
    "cancelRemainingSync()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as VaBridgeViewModel).cancelRemainingSync()
    }
}
