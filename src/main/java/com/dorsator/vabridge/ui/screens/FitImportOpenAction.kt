package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.FitImportController
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to open(); the target must be a FitImportController or invoke throws
 * ClassCastException.
 */
private class FitImportOpenAction(target: Any?) : FunctionReferenceImpl(
    0,
    target,
    FitImportController::class.java,
    "open",
    "open()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as FitImportController).open()
    }
}
