/*
 * Picks the state after a failed validation. Authentication failures give Unavailable or Unknown
 * depending on the caller's flag; other failures keep the previous state, except that Unavailable
 * softens to Unknown.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ConnectionStatus
import com.dorsator.vabridge.core.SessionState

object GarminInternationalSessionStatePolicy {
    fun failedValidationState(
        previous: ConnectionStatus,
        authenticationFailure: Boolean,
        markUnavailableOnFailure: Boolean,
    ): SessionState {
        return when {
            authenticationFailure && markUnavailableOnFailure -> SessionState.Unavailable
            authenticationFailure -> SessionState.Unknown
            previous.state == SessionState.Available -> SessionState.Available
            previous.state == SessionState.Unavailable -> SessionState.Unknown
            else -> previous.state
        }
    }
}
