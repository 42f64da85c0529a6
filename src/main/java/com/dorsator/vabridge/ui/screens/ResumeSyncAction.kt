package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to resumeSync(); the target must be a VaBridgeViewModel or invoke throws.
 */
private class ResumeSyncAction(target: Any?) : FunctionReferenceImpl(
    0,
    target,
    VaBridgeViewModel::class.java,
    "resumeSync",
    "resumeSync()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as VaBridgeViewModel).resumeSync()
    }
}
