/*
 * Suspending pass-through that hands the preferred sources and the state to
 * normalizeActivitySources and returns its result unchanged.
 */
package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.ActivityFetchSource
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.normalizeActivitySources

internal suspend fun activitySourcesFor(
    preferred: Set<ActivityFetchSource>,
    state: AppState,
): Set<ActivityFetchSource> = normalizeActivitySources(preferred, state)
