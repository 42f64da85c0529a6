package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference taking an activity id; the target must be a VaBridgeViewModel or invoke throws.
 */
internal class ToggleActivityAction(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(activityId: String) {
        (receiver as VaBridgeViewModel).toggleActivity(activityId)
    }
}
