/*
 * Emits, for every AppState, whether the built-in version 2.1.4 is below the state's Strava
 * minimum, as the view model judges it. AboutScreen shows the same version literal.
 */
package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.AppState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppVersionTooLowForSyncFlow(
    private val source: Flow<AppState>,
    private val viewModel: VaBridgeViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { state ->
            collector.emit(viewModel.isVersionLowerThanRequired("2.1.4", state.stravaAuthState.minimumVersionRequired))
        }
    }
}
