/*
 * Keeps the app's whole AppState in a StateFlow and mirrors it to two private SharedPreferences
 * files: one holds settings, per-platform connection status, Strava authorization fields and the
 * last sync results, and the other holds saved usernames and passwords. On construction it deletes
 * a fixed set of Garmin keys, then builds the initial state by reading each key back, using
 * defaults for missing or unparsable values. Every state change goes through update, which applies
 * a transform to the current state, publishes the result and rewrites all state keys. The
 * credential methods write the second file directly and then adjust the matching ConnectionStatus
 * through update.
 */
package com.dorsator.vabridge.data

import android.content.Context
import android.content.SharedPreferences
import com.dorsator.vabridge.core.AppColorSchemePreference
import com.dorsator.vabridge.core.AppLanguagePreference
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.ConnectionStatus
import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.DateRangeQuickMode
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.core.OnelapDownloadRoute
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.core.StravaAuthState
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.SyncResultItem
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AppRepository(context: Context) {
    /**
     * Holds settings, connection statuses, Strava fields and sync results, all of which saveState
     * rewrites on every update.
     */
    private val prefs = context.getSharedPreferences("vabridge_state", Context.MODE_PRIVATE)
    /**
     * Holds only usernames and passwords, written by saveCredentials and removed by
     * clearCredentials; loadConnectionStatus also reads the username from here as a login-name
     * fallback.
     */
    private val secrets = context.getSharedPreferences("vabridge_secure_fallback", Context.MODE_PRIVATE)
    init {
        // Drop stored Garmin credentials and keys that are no longer used.
        secrets.edit {
            remove(legacySecretKey(ExternalPlatform.GarminChina, "username"))
            remove(legacySecretKey(ExternalPlatform.GarminChina, "password"))
            remove(legacySecretKey(ExternalPlatform.GarminInternational, "username"))
            remove(legacySecretKey(ExternalPlatform.GarminInternational, "password"))
        }
        // apply updates the in-memory map at once, so loadState below already sees these keys
        // removed even if the disk write is still pending.
        prefs.edit {
            remove("garmin.twoFactorEnabled")
            remove(legacyPreferenceKey(ExternalPlatform.GarminChina, "loginName"))
            remove(legacyPreferenceKey(ExternalPlatform.GarminInternational, "loginName"))
            remove(legacyPreferenceKey(ExternalPlatform.GarminInternational, "refreshToken"))
        }
    }
    /**
     * ignoreUnknownKeys lets stored sync results that carry fields SyncResultItem doesn't declare
     * still decode, instead of failing and falling back to an empty list.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Initializers and init run in textual order, so prefs, secrets and json must be assigned
     * before this line, because loadState reads both files and decodes the sync results with json.
     */
    private val _state = MutableStateFlow(loadState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * transform receives the current state; the new state reaches collectors before it is written,
     * and saveState rewrites every key, not only the changed ones.
     */
    fun update(transform: (AppState) -> AppState) {
        val newState = transform(_state.value)
        _state.value = newState
        saveState(newState)
    }

    /**
     * Writes both fields to the secrets file, then marks the platform's status as having saved
     * credentials and copies the username into accountName and loginName. For Strava the status
     * step leaves state unchanged, though update still re-saves it.
     */
    fun saveCredentials(platform: ExternalPlatform, credentials: Credentials) {
        val username = credentials.username
        val password = credentials.password
        secrets.edit {
            putString("${platform.raw}.username", username)
            putString("${platform.raw}.password", password)
        }
        updateStatus(platform) { it.copy(hasSavedCredentials = true, accountName = username, loginName = username) }
    }

    fun loadCredentials(platform: ExternalPlatform): Credentials? {
        // A missing or blank username, or a missing password, yields null; an empty password with
        // a non-blank username still returns Credentials.
        val username = secrets.getString("${platform.raw}.username", null)?.takeIf { it.isNotBlank() } ?: return null
        val password = secrets.getString("${platform.raw}.password", null) ?: return null
        return Credentials(username = username, password = password)
    }

    fun clearCredentials(platform: ExternalPlatform) {
        secrets.edit {
            remove("${platform.raw}.username")
            remove("${platform.raw}.password")
        }
        // Resets to a freshly constructed ConnectionStatus, so tokens, account name and message
        // are discarded along with the credentials.
        updateStatus(platform) { ConnectionStatus() }
    }

    /**
     * Kept outside AppState, so it is not part of the flow and saveState never touches it.
     */
    fun dismissedHomeNoticeKey(): String? = prefs.getString("homeNotice.dismissedKey", null)

    fun setDismissedHomeNoticeKey(key: String) {
        prefs.edit { putString("homeNotice.dismissedKey", key) }
    }


    /**
     * Replaces the whole status for the platform; for Strava the state is left as it was.
     */
    fun setStatus(platform: ExternalPlatform, status: ConnectionStatus) {
        updateStatus(platform) { status }
    }

    /**
     * Maps each platform to its own status field in AppState; Strava has no ConnectionStatus and
     * keeps its separate StravaAuthState, so for Strava the transform is never called.
     */
    private fun updateStatus(platform: ExternalPlatform, transform: (ConnectionStatus) -> ConnectionStatus) {
        update { state ->
            when (platform) {
                ExternalPlatform.GarminChina -> state.copy(garminStatus = transform(state.garminStatus))
                ExternalPlatform.GarminInternational -> state.copy(garminInternationalStatus = transform(state.garminInternationalStatus))
                ExternalPlatform.MageneChina -> state.copy(onelapStatus = transform(state.onelapStatus))
                ExternalPlatform.Coros -> state.copy(corosStatus = transform(state.corosStatus))
                ExternalPlatform.IGPSPORT -> state.copy(igpsportStatus = transform(state.igpsportStatus))
                ExternalPlatform.Strava -> state
            }
        }
    }

    /**
     * Each enum is parsed with valueOf inside runCatching, so an unknown name falls back to the
     * default instead of throwing; for example, a stored language that isn't an
     * AppLanguagePreference gives System. A stored completion time of 0 marks no sync and becomes
     * null through takeIf.
     */
    private fun loadState() = AppState(
        legalTermsAccepted = prefs.getBoolean("legalTermsAccepted", false),
        automaticLoginEnabled = prefs.getBoolean("automaticLoginEnabled", true),
        keepScreenAwakeDuringSync = prefs.getBoolean("keepScreenAwakeDuringSync", true),
        languagePreference = prefs.getString("language", null)
            ?.let { value -> runCatching { AppLanguagePreference.valueOf(value) }.getOrNull() }
            ?: AppLanguagePreference.System,
        colorSchemePreference = prefs.getString("colorScheme", null)
            ?.let { value -> runCatching { AppColorSchemePreference.valueOf(value) }.getOrNull() }
            ?: AppColorSchemePreference.Dark,
        garminStatus = loadConnectionStatus(ExternalPlatform.GarminChina),
        garminInternationalStatus = loadConnectionStatus(ExternalPlatform.GarminInternational),
        onelapStatus = loadConnectionStatus(ExternalPlatform.MageneChina),
        corosStatus = loadConnectionStatus(ExternalPlatform.Coros),
        igpsportStatus = loadConnectionStatus(ExternalPlatform.IGPSPORT),
        stravaAuthState = loadStravaState(),
        garminCoordinateTransformMode = loadGPSCoordinateTransformMode(
            "garmin.coordinateTransform",
            GPSCoordinateTransformMode.NeverConvert
        ),
        garminInternationalCoordinateTransformMode = loadGPSCoordinateTransformMode(
            "garminInternational.coordinateTransform",
            GPSCoordinateTransformMode.NeverConvert
        ),
        onelapCoordinateTransformMode = loadGPSCoordinateTransformMode(
            "onelap.coordinateTransform",
            GPSCoordinateTransformMode.NeverConvert
        ),
        corosCoordinateTransformMode = loadGPSCoordinateTransformMode(
            "coros.coordinateTransform",
            GPSCoordinateTransformMode.NeverConvert
        ),
        igpsportCoordinateTransformMode = loadGPSCoordinateTransformMode(
            "igpsport.coordinateTransform",
            GPSCoordinateTransformMode.NeverConvert
        ),
        onelapDownloadRoute = OnelapDownloadRoute.App,
        lastRange = loadDateRangeSelection(),
        lastSyncResults = loadLastSyncResults(),
        lastSyncCompletedAtEpochSeconds = prefs.getLong("lastSync.completedAt", 0L).takeIf { it > 0L }
    )

    /**
     * All keys go through one editor applied once, so they land together. Nullable numbers are
     * stored as sentinels, 0 for timestamps and -1 for homeLifetimeSyncedCount, and the loaders
     * map these back to null. Passing null to putString removes the key, so a null field reads
     * back as null.
     */
    private fun saveState(state: AppState) {
        prefs.edit {
            putBoolean("legalTermsAccepted", state.legalTermsAccepted)
            putBoolean("automaticLoginEnabled", state.automaticLoginEnabled)
            putBoolean("keepScreenAwakeDuringSync", state.keepScreenAwakeDuringSync)
            putString("language", state.languagePreference.name)
            putString("colorScheme", state.colorSchemePreference.name)
            putString("garmin.coordinateTransform", state.garminCoordinateTransformMode.name)
            putString("garminInternational.coordinateTransform", state.garminInternationalCoordinateTransformMode.name)
            putString("onelap.coordinateTransform", state.onelapCoordinateTransformMode.name)
            putString("coros.coordinateTransform", state.corosCoordinateTransformMode.name)
            putString("igpsport.coordinateTransform", state.igpsportCoordinateTransformMode.name)
            putString("onelap.downloadRoute", state.onelapDownloadRoute.name)
            // Only one form of the range is kept: a quick mode removes the explicit dates, and
            // explicit dates remove the quick mode, which matches the precedence in
            // loadDateRangeSelection.
            if (state.lastRange.quickMode != null) {
                putString("range.quickMode", state.lastRange.quickMode.name)
                remove("range.start")
                remove("range.end")
            } else {
                remove("range.quickMode")
                putString("range.start", state.lastRange.startDate.toString())
                putString("range.end", state.lastRange.endDate.toString())
            }
            // A null value is stored as 0, which loadState turns back into null through takeIf {
            // it > 0L }.
            putLong("lastSync.completedAt", state.lastSyncCompletedAtEpochSeconds ?: 0L)
            // If encoding fails, the value is null and the key is removed, so loadLastSyncResults
            // then returns an empty list.
            putString("lastSync.results", runCatching {
                json.encodeToString(state.lastSyncResults)
            }.getOrNull())
            saveConnectionStatus(ExternalPlatform.GarminChina, state.garminStatus)
            saveConnectionStatus(ExternalPlatform.GarminInternational, state.garminInternationalStatus)
            saveConnectionStatus(ExternalPlatform.MageneChina, state.onelapStatus)
            saveConnectionStatus(ExternalPlatform.Coros, state.corosStatus)
            saveConnectionStatus(ExternalPlatform.IGPSPORT, state.igpsportStatus)
            putString("strava.state", state.stravaAuthState.connectionState.name)
            putString("strava.account", state.stravaAuthState.accountDisplayName)
            putString("strava.athleteID", state.stravaAuthState.athleteID)
            putString("strava.accessToken", state.stravaAuthState.accessToken)
            putString("strava.refreshToken", state.stravaAuthState.refreshToken)
            putString("strava.pendingOAuthState", state.stravaAuthState.pendingOAuthState)
            putString("strava.lastAuthorizationCode", state.stravaAuthState.lastAuthorizationCode)
            putString("strava.backendSessionToken", state.stravaAuthState.backendSessionToken)
            putString("strava.lastCallbackUrl", state.stravaAuthState.lastCallbackUrl)
            putString("strava.lastError", state.stravaAuthState.lastErrorDescription)
            putString("strava.minimumVersionRequired", state.stravaAuthState.minimumVersionRequired)
            // -1 stands for null; a real count of 0 survives because the loader accepts any value
            // >= 0.
            putInt("strava.homeLifetimeSyncedCount", state.stravaAuthState.homeLifetimeSyncedCount ?: -1)
            putLong("strava.versionRequirementCheckedAt", state.stravaAuthState.versionRequirementCheckedAtEpochSeconds ?: 0L)
            putLong("strava.expiresAt", state.stravaAuthState.accessTokenExpiresAtEpochSeconds ?: 0L)
        }
    }

    /**
     * A missing or unparsable state gives SessionState.Unknown, and a verifiedAt of 0 reads as
     * null. loginName falls back to the username in the secrets file when the state file has none,
     * for example after saveConnectionStatus stored a null loginName.
     */
    private fun loadConnectionStatus(platform: ExternalPlatform) = ConnectionStatus(
        state = prefs.getString("${platform.raw}.state", null)?.let { runCatching { SessionState.valueOf(it) }.getOrNull() } ?: SessionState.Unknown,
        hasSavedCredentials = prefs.getBoolean("${platform.raw}.saved", false),
        accountName = prefs.getString("${platform.raw}.account", null),
        message = prefs.getString("${platform.raw}.message", null),
        lastVerifiedAtEpochSeconds = prefs.getLong("${platform.raw}.verifiedAt", 0L).takeIf { it > 0L },
        accessToken = prefs.getString("${platform.raw}.accessToken", null),
        refreshToken = prefs.getString("${platform.raw}.refreshToken", null),
        loginName = prefs.getString(preferenceKey(platform, "loginName"), null)
            ?: secrets.getString(secretKey(platform, "username"), null)
    )

    /**
     * With allowAutomatic false, as every call in loadState uses, a stored Automatic is discarded:
     * "Automatic" parses, fails the takeIf check and yields the given default, NeverConvert.
     */
    private fun loadGPSCoordinateTransformMode(
        key: String,
        default: GPSCoordinateTransformMode,
        allowAutomatic: Boolean = false
    ) = prefs.getString(key, null)
        ?.let { value -> runCatching { GPSCoordinateTransformMode.valueOf(value) }.getOrNull() }
        ?.takeIf { allowAutomatic || it != GPSCoordinateTransformMode.Automatic }
        ?: default

    /**
     * A parseable quick mode wins. Otherwise both ISO dates must parse, and if either is missing
     * or malformed the whole range falls back to DateRangeSelection.default().
     */
    private fun loadDateRangeSelection(): DateRangeSelection {
        val quickMode = prefs.getString("range.quickMode", null)
            ?.let { value -> runCatching { DateRangeQuickMode.valueOf(value) }.getOrNull() }
        if (quickMode != null) return DateRangeSelection.forQuick(quickMode)

        val start = prefs.getString("range.start", null)
            ?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
        val end = prefs.getString("range.end", null)
            ?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
        return if (start != null && end != null) DateRangeSelection(start, end) else DateRangeSelection.default()
    }

    /**
     * The inner edit() resolves to the member that returns an Editor, not to this extension. apply
     * commits to memory at once and writes to disk in the background without reporting failure.
     */
    private fun SharedPreferences.edit(
        builder: SharedPreferences.Editor.() -> Unit
    ) {
        val editor = edit()
        editor.builder()
        editor.apply()
    }

    private fun SharedPreferences.Editor.saveConnectionStatus(platform: ExternalPlatform, status: ConnectionStatus) {
        putString("${platform.raw}.state", status.state.name)
        putBoolean("${platform.raw}.saved", status.hasSavedCredentials)
        putString("${platform.raw}.account", status.accountName)
        putString("${platform.raw}.message", status.message)
        putLong("${platform.raw}.verifiedAt", status.lastVerifiedAtEpochSeconds ?: 0L)
        putString("${platform.raw}.accessToken", status.accessToken)
        // For this platform any stored refresh token is deleted on every save rather than written,
        // so after the first save it loads as null.
        if (platform == ExternalPlatform.GarminInternational) {
            remove("${platform.raw}.refreshToken")
        } else {
            putString("${platform.raw}.refreshToken", status.refreshToken)
        }
        putString(preferenceKey(platform, "loginName"), status.loginName)
    }

    /**
     * All four helpers build the same "<raw>.<field>" string; which file the key refers to depends
     * only on whether the caller passes it to prefs or to secrets.
     */
    private fun preferenceKey(platform: ExternalPlatform, field: String) = "${platform.raw}.$field"
    private fun secretKey(platform: ExternalPlatform, field: String) = "${platform.raw}.$field"
    private fun legacyPreferenceKey(platform: ExternalPlatform, field: String) = "${platform.raw}.$field"
    private fun legacySecretKey(platform: ExternalPlatform, field: String) = "${platform.raw}.$field"

    /**
     * Uses the same sentinel scheme as saveState: a missing connection state gives Disconnected,
     * an expiresAt or versionRequirementCheckedAt of 0 becomes null, and a homeLifetimeSyncedCount
     * of -1 becomes null.
     */
    private fun loadStravaState(): StravaAuthState {
        return StravaAuthState(
            connectionState = prefs.getString("strava.state", null)
                ?.let { runCatching { StravaConnectionState.valueOf(it) }.getOrNull() }
                ?: StravaConnectionState.Disconnected,
            athleteID = prefs.getString("strava.athleteID", null),
            accountDisplayName = prefs.getString("strava.account", null),
            accessToken = prefs.getString("strava.accessToken", null),
            refreshToken = prefs.getString("strava.refreshToken", null),
            accessTokenExpiresAtEpochSeconds = prefs.getLong("strava.expiresAt", 0L).takeIf { it > 0L },
            pendingOAuthState = prefs.getString("strava.pendingOAuthState", null),
            lastAuthorizationCode = prefs.getString("strava.lastAuthorizationCode", null),
            backendSessionToken = prefs.getString("strava.backendSessionToken", null),
            lastCallbackUrl = prefs.getString("strava.lastCallbackUrl", null),
            lastErrorDescription = prefs.getString("strava.lastError", null),
            minimumVersionRequired = prefs.getString("strava.minimumVersionRequired", null),
            homeLifetimeSyncedCount = prefs.getInt("strava.homeLifetimeSyncedCount", -1).takeIf { it >= 0 },
            versionRequirementCheckedAtEpochSeconds = prefs.getLong("strava.versionRequirementCheckedAt", 0L).takeIf { it > 0L }
        )
    }

    /**
     * A missing key or any decode error yields an empty list rather than throwing, so one corrupt
     * entry costs only the stored results, not the rest of the state.
     */
    private fun loadLastSyncResults(): List<SyncResultItem> {
        val stored = prefs.getString("lastSync.results", null) ?: return emptyList()
        return runCatching {
            json.decodeFromString<List<SyncResultItem>>(stored)
        }.getOrElse { emptyList() }
    }
}
