/*
 * Forwards each selected GPSCoordinateTransformMode to
 * setGarminInternationalCoordinateTransformMode, giving UI code a function-typed handle bound to
 * one view model instance.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.ui.VaBridgeViewModel

internal class GarminInternationalCoordinateModeSetter(private val viewModel: VaBridgeViewModel) : (GPSCoordinateTransformMode) -> Unit {
    override fun invoke(mode: GPSCoordinateTransformMode) = viewModel.setGarminInternationalCoordinateTransformMode(mode)
}
