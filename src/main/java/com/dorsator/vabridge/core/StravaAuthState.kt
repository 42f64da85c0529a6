/*
 * Holds one immutable snapshot of the Strava connection state, tokens, OAuth data and version
 * check; every field except the connection state and timestamp may be null.
 */
package com.dorsator.vabridge.core

import java.time.Instant

data class StravaAuthState(
    val connectionState: StravaConnectionState = StravaConnectionState.Disconnected,
    val athleteID: String? = null,
    val accountDisplayName: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val accessTokenExpiresAtEpochSeconds: Long? = null,
    val pendingOAuthState: String? = null,
    val lastAuthorizationCode: String? = null,
    val backendSessionToken: String? = null,
    val lastCallbackUrl: String? = null,
    val lastErrorDescription: String? = null,
    val minimumVersionRequired: String? = null,
    val homeLifetimeSyncedCount: Int? = null,
    val versionRequirementCheckedAtEpochSeconds: Long? = null,
    val updatedAtEpochSeconds: Long = Instant.now().epochSecond,
)
