package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.SyncResultItem
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReplaceSyncResultReference(
    receiver: VaBridgeViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    VaBridgeViewModel::class.java,
    "replaceSyncResult",
    "replaceSyncResult(Lcom/dorsator/vabridge/core/SyncResultItem;)V",
    0,
),
    (SyncResultItem) -> Unit {
        /**
         * Forwards each progress item to replaceSyncResult on the view model given as receiver.
         */
        override fun invoke(p0: SyncResultItem) {
            (this.receiver as VaBridgeViewModel).replaceSyncResult(p0)
        }
    }
