/*
 * Cancels any earlier restore job and waits for it, then runs the view model's Garmin region
 * restore for the platform.
 */
package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.ExternalPlatform
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun restartGarminRegionRestore(
    viewModel: VaBridgeViewModel,
    platform: ExternalPlatform,
    previousJob: Job?,
) {
    // A null job skips the wait.
    previousJob?.cancelAndJoin()
    viewModel.restoreGarminRegionUntilAvailable(platform)
}
