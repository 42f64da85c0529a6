/*
 * Decides which activity fetch sources are usable from the session states held in AppState.
 * visibleActivitySources lists All plus every concrete source whose session is Available.
 * normalizeActivitySources cleans a selection: if All is present, the result is just All;
 * otherwise unavailable entries are dropped, and an empty result falls back to All.
 */
package com.dorsator.vabridge.core

fun isActivitySourceAvailable(source: ActivityFetchSource, state: AppState): Boolean {
    // The All branch skips All itself, so the recursion only reaches concrete sources and never
    // loops.
    return when (source) {
        // "All" is available when at least one concrete source is.
        ActivityFetchSource.All -> ActivityFetchSource.entries.any { entry ->
            entry != ActivityFetchSource.All && isActivitySourceAvailable(entry, state)
        }

        // Each concrete source reads its own status field and counts only when the state is
        // exactly Available.
        ActivityFetchSource.GarminChina -> state.garminStatus.state == SessionState.Available
        ActivityFetchSource.GarminInternational -> state.garminInternationalStatus.state == SessionState.Available
        ActivityFetchSource.MageneChina -> state.onelapStatus.state == SessionState.Available
        ActivityFetchSource.Coros -> state.corosStatus.state == SessionState.Available
        ActivityFetchSource.IGPSPORT -> state.igpsportStatus.state == SessionState.Available
    }
}

fun visibleActivitySources(state: AppState): List<ActivityFetchSource> {
    return ActivityFetchSource.entries.filter { source ->
        source == ActivityFetchSource.All || isActivitySourceAvailable(source, state)
    }
}

fun normalizeActivitySources(
    selectedSources: Set<ActivityFetchSource>,
    state: AppState,
): Set<ActivityFetchSource> {
    if (ActivityFetchSource.All in selectedSources) {
        return setOf(ActivityFetchSource.All)
    }

    // For example, if {Coros, IGPSPORT} is selected and only Coros is Available, the result is
    // {Coros}; if neither is Available, the result is {All}.
    val available = selectedSources
        .filterTo(linkedSetOf()) { source -> isActivitySourceAvailable(source, state) }

    return if (available.isEmpty()) {
        setOf(ActivityFetchSource.All)
    } else {
        available
    }
}
