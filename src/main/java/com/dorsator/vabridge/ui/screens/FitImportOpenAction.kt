/*
 * Function object that opens the held FitImportController on each call, usable wherever a () ->
 * Unit callback is expected.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.FitImportController

/**
 * Bound reference to open().
 */
internal class FitImportOpenAction(private val controller: FitImportController) : () -> Unit {
    override fun invoke() {
        controller.open()
    }
}
