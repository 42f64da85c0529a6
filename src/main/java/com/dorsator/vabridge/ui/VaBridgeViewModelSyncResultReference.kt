/*
 * Adapts the view model to a plain (SyncResultItem) -> Unit function that callers can invoke or
 * pass along.
 */
package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.SyncResultItem

/** Forwards each result to [VaBridgeViewModel.replaceSyncResult]. */
internal class VaBridgeViewModelSyncResultReference(
    private val viewModel: VaBridgeViewModel,
) : (SyncResultItem) -> Unit {
    override fun invoke(result: SyncResultItem) {
        viewModel.replaceSyncResult(result)
    }
}
