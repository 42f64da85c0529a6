/*
 * Each call of this function object forwards to refreshActivities on the view model it was built
 * with.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to refreshActivities().
 */
internal class RefreshActivitiesAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshActivities()
    }
}
