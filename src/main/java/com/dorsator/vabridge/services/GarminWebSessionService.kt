/*
 * Adds Garmin web session operations to PlatformService. The inherited no-argument credential
 * check delegates with markGarminWebSessionFailureUnavailable set to true.
 */
package com.dorsator.vabridge.services

interface GarminWebSessionService : PlatformService {
    suspend fun verifyStoredCredentials(markGarminWebSessionFailureUnavailable: Boolean): Boolean

    override suspend fun verifyStoredCredentials(): Boolean =
        verifyStoredCredentials(markGarminWebSessionFailureUnavailable = true)

    suspend fun saveGarminWebSession(
        cookieHeader: String,
        csrfToken: String? = null,
        confirmedByWebView: Boolean = false,
        accountNameHint: String? = null,
        markUnavailableOnFailure: Boolean = true,
    ): Boolean
}
