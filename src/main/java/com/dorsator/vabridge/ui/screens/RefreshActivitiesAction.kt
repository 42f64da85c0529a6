package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to refreshActivities(); the target must be a VaBridgeViewModel or invoke throws.
 */
internal class RefreshActivitiesAction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as VaBridgeViewModel).refreshActivities()
    }
}
