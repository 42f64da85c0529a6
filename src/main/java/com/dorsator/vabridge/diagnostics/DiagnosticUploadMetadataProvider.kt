/*
 * Builds upload metadata from build constants, the OS, the default locale and a per-installation
 * ID kept in private shared preferences. The ID is read and stored under a per-instance lock. It
 * is written only when newly generated or trimmed, so concurrent calls on one provider agree on
 * one ID.
 */
package com.dorsator.vabridge.diagnostics

import android.content.Context
import android.os.Build
import com.dorsator.vabridge.BuildConfig
import java.util.Locale
import java.util.UUID

class DiagnosticUploadMetadataProvider(context: Context) {
    companion object {
        private const val PREFERENCES_NAME = "vabridge_diagnostics"
        private const val KEY_INSTALLATION_ID = "installationId"
    }

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val lock = Any()

    fun current(stravaAthleteName: String): DiagnosticUploadMetadata {
        // A blank OS release falls back to the SDK level, a blank model to unknown, and a blank
        // locale tag to und.
        return DiagnosticUploadMetadata(
            platform = "android",
            appVersion = BuildConfig.VERSION_NAME,
            appBuild = BuildConfig.VERSION_CODE.toString(),
            osVersion = Build.VERSION.RELEASE.orEmpty().ifBlank { Build.VERSION.SDK_INT.toString() },
            deviceModel = Build.MODEL.orEmpty().ifBlank { "unknown" },
            locale = Locale.getDefault().toLanguageTag().ifBlank { "und" },
            installationId = installationId(),
            stravaAthleteName = stravaAthleteName.trim()
        )
    }

    private fun installationId(): String = synchronized(lock) {
        val existing = preferences.getString(KEY_INSTALLATION_ID, null)
        // commit() writes synchronously and returns false on failure; that failure becomes an
        // exception rather than handing out an unsaved ID.
        resolveInstallationId(existing).also { identifier ->
            if (identifier != existing && !preferences.edit().putString(KEY_INSTALLATION_ID, identifier).commit()) {
                throw IllegalStateException("Unable to persist diagnostic installation ID.")
            }
        }
    }
}

/** Keeps a stored installation ID; a missing or blank one is replaced by a new random UUID. */
internal fun resolveInstallationId(existing: String?): String =
    existing?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
