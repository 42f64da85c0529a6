/*
 * Invoking this object calls syncSelected on the view model; it adds no checks or state.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference to syncSelected().
 */
internal class SyncSelectedAction(private val viewModel: VaBridgeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.syncSelected()
    }
}
