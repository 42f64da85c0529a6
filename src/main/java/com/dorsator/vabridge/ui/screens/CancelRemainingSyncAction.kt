/*
 * Wraps a view model so that calling this object with no arguments cancels the remaining sync.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to cancelRemainingSync().
 */
internal class CancelRemainingSyncAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelRemainingSync()
    }
}
