/*
 * Forwards each selected mode to setGarminCoordinateTransformMode, the setter without a suffix,
 * while the International setter calls setGarminInternationalCoordinateTransformMode instead.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.ui.VaBridgeViewModel

internal class GarminChinaCoordinateModeSetter(private val viewModel: VaBridgeViewModel) : (GPSCoordinateTransformMode) -> Unit {
    override fun invoke(mode: GPSCoordinateTransformMode) = viewModel.setGarminCoordinateTransformMode(mode)
}
