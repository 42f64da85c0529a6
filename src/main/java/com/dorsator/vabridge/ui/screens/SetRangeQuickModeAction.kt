package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.DateRangeQuickMode
import com.dorsator.vabridge.ui.VaBridgeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference: the target must be a VaBridgeViewModel, and each call passes the
 * chosen mode straight through.
 */
private class SetRangeQuickModeAction(target: Any?) : FunctionReferenceImpl(
    1,
    target,
    VaBridgeViewModel::class.java,
    "setRangeQuickMode",
    "setRangeQuickMode(Lcom/dorsator/vabridge/core/DateRangeQuickMode;)V",
    0,
), (DateRangeQuickMode) -> Unit {
    override fun invoke(mode: DateRangeQuickMode) {
        (receiver as VaBridgeViewModel).setRangeQuickMode(mode)
    }
}
