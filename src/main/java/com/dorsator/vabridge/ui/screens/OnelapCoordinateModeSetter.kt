/*
 * Binds setOnelapCoordinateTransformMode to a function value that takes the chosen
 * GPSCoordinateTransformMode and returns Unit.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.ui.VaBridgeViewModel

internal class OnelapCoordinateModeSetter(private val viewModel: VaBridgeViewModel) : (GPSCoordinateTransformMode) -> Unit {
    override fun invoke(mode: GPSCoordinateTransformMode) = viewModel.setOnelapCoordinateTransformMode(mode)
}
