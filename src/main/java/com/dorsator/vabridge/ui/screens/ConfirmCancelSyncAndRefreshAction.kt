/*
 * Adapts the view model's confirmCancelSyncAndRefresh into a no-argument function value, so it can
 * be passed as a callback.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to confirmCancelSyncAndRefresh().
 */
internal class ConfirmCancelSyncAndRefreshAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmCancelSyncAndRefresh()
    }
}
