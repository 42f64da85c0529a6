/*
 * Chooses the wait before retrying a failed Garmin restore, and maps session state after a
 * transient restore failure.
 */
package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.SessionState

internal object GarminRestoreRetryPolicy {
    private val delaysMillis = longArrayOf(1_500L, 5_000L, 15_000L, 60_000L, 300_000L)

    fun delayAfterFailure(failedAttemptCount: Int): Long {
        // Failure 3 gives index 2, so 15 s; counts below 1 clamp to 1.5 s, above 5 to 300 s.
        val index = (failedAttemptCount - 1).coerceIn(0, delaysMillis.lastIndex)
        return delaysMillis[index]
    }
}

/**
 * Any state other than Available becomes Unknown.
 */
internal fun SessionState.preserveAvailableAfterTransientRestoreFailure(): SessionState =
    if (this == SessionState.Available) SessionState.Available else SessionState.Unknown
