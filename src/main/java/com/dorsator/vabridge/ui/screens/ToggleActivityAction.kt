package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference taking an activity id; the target must be a VaBridgeViewModel or invoke throws.
 */
private class ToggleActivityAction(target: Any?) : FunctionReferenceImpl(
    1,
    target,
    VaBridgeViewModel::class.java,
    "toggleActivity",
    "toggleActivity(Ljava/lang/String;)V",
    0,
), (String) -> Unit {
    override fun invoke(activityId: String) {
        (receiver as VaBridgeViewModel).toggleActivity(activityId)
    }
}
