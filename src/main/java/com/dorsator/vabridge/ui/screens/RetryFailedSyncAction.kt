package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to retryFailedSync(); the target must be a VaBridgeViewModel or invoke throws.
 */
private class RetryFailedSyncAction(target: Any?) : FunctionReferenceImpl(
    0,
    target,
    VaBridgeViewModel::class.java,
    "retryFailedSync",
    "retryFailedSync()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as VaBridgeViewModel).retryFailedSync()
    }
}
