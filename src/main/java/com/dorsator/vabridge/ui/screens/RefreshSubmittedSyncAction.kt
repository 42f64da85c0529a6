/*
 * Callable as () -> Unit; invoking it runs refreshSubmittedSync on the captured view model and
 * returns nothing.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to refreshSubmittedSync().
 */
internal class RefreshSubmittedSyncAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshSubmittedSync()
    }
}
