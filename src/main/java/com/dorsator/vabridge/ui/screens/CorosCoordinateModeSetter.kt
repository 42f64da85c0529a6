/*
 * Forwards each chosen GPSCoordinateTransformMode to setCorosCoordinateTransformMode, so the view
 * model call can be handed around as a plain (GPSCoordinateTransformMode) -> Unit value.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.ui.VaBridgeViewModel

internal class CorosCoordinateModeSetter(private val viewModel: VaBridgeViewModel) : (GPSCoordinateTransformMode) -> Unit {
    override fun invoke(mode: GPSCoordinateTransformMode) = viewModel.setCorosCoordinateTransformMode(mode)
}
