/*
 * Adapts a view model into a SyncResultItem callback that forwards each result to its
 * replaceSyncResult.
 */
package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.SyncResultItem

internal class ReplaceSyncResultReference(
    private val receiver: VaBridgeViewModel,
) : (SyncResultItem) -> Unit {
        override fun invoke(result: SyncResultItem) {
            receiver.replaceSyncResult(result)
        }
    }
