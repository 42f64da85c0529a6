package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to syncSelected(); the target must be a VaBridgeViewModel or invoke throws.
 */
private class SyncSelectedAction(target: Any?) : FunctionReferenceImpl(
    0,
    target,
    VaBridgeViewModel::class.java,
    "syncSelected",
    "syncSelected()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as VaBridgeViewModel).syncSelected()
    }
}
