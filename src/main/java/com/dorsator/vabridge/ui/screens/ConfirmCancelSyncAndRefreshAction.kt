package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to confirmCancelSyncAndRefresh(); the target must be a VaBridgeViewModel or
 * invoke throws.
 */
private class ConfirmCancelSyncAndRefreshAction(target: Any?) : FunctionReferenceImpl(
    0,
    target,
    VaBridgeViewModel::class.java,
    "confirmCancelSyncAndRefresh",
    "confirmCancelSyncAndRefresh()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as VaBridgeViewModel).confirmCancelSyncAndRefresh()
    }
}
