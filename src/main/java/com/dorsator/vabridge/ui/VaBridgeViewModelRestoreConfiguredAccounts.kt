/*
 * Checks stored credentials for each listed platform in turn and logs every platform whose check
 * throws, returns false or has no service.
 */
package com.dorsator.vabridge.ui

import android.util.Log
import com.dorsator.vabridge.core.ExternalPlatform

internal suspend fun VaBridgeViewModel.restoreConfiguredAccounts(
    credentialPlatforms: List<ExternalPlatform>,
) {
    for (platform in credentialPlatforms) {
        // runCatching stops one failing platform from ending the loop, and a missing service
        // yields null, which counts as not verified.
        val verified = runCatching {
            services.serviceFor(platform)?.verifyStoredCredentials() == true
        }
        verified.exceptionOrNull()?.let { error ->
            Log.d("VaBridgeAccounts", "Failed to restore ${platform.raw}", error)
        }
        // When the check throws, the platform is logged a second time without the error.
        if (verified.getOrDefault(false)) continue
        Log.d("VaBridgeAccounts", "Failed to restore ${platform.raw}")
    }
}
