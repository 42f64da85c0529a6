@file:JvmName("GarminRestoreRetryPolicyKt")

package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.SessionState

/**
 * Available survives a transient failure; every other state becomes Unknown.
 */
internal fun SessionState.preserveAvailableAfterTransientRestoreFailure(): SessionState =
    if (this == SessionState.Available) SessionState.Available else SessionState.Unknown
