package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.DateRangeQuickMode
import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound one-argument reference: the target must be a VaBridgeViewModel, and each call passes the
 * chosen mode straight through.
 */
internal class SetRangeQuickModeAction(private val receiver: Any?) : (DateRangeQuickMode) -> Unit {
    override fun invoke(mode: DateRangeQuickMode) {
        (receiver as VaBridgeViewModel).setRangeQuickMode(mode)
    }
}
