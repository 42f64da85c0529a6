package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.DateRangeQuickMode
import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound one-argument reference: each call passes the chosen mode straight through.
 */
internal class SetRangeQuickModeAction(private val viewModel: VaBridgeViewModel) : (DateRangeQuickMode) -> Unit {
    override fun invoke(mode: DateRangeQuickMode) {
        viewModel.setRangeQuickMode(mode)
    }
}
