package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.FitImportController

/**
 * Bound reference to open(); the target must be a FitImportController or invoke throws
 * ClassCastException.
 */
internal class FitImportOpenAction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as FitImportController).open()
    }
}
