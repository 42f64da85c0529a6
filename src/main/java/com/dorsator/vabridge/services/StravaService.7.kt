package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.isGarminWebPlatform
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StravaService(
    private val repository: AppRepository,
) : FitImportService {
    /**
     * Null payload fields keep the stored athlete ID, display name, refresh token and session
     * token. Access token and expiry are always overwritten, and any pending OAuth state is
     * cleared.
     */
    private suspend fun persistTokenPayload(payload: StravaTokenPayload, statusMessage: String?) {
        repository.update { app ->
            app.copy(
                stravaAuthState = app.stravaAuthState.copy(
                    connectionState = payload.connectionState,
                    athleteID = payload.athleteID ?: app.stravaAuthState.athleteID,
                    accountDisplayName = payload.accountDisplayName ?: app.stravaAuthState.accountDisplayName,
                    accessToken = payload.accessToken,
                    refreshToken = payload.refreshToken ?: app.stravaAuthState.refreshToken,
                    accessTokenExpiresAtEpochSeconds = payload.expiresAtEpochSeconds,
                    pendingOAuthState = null,
                    backendSessionToken = payload.backendSessionToken ?: app.stravaAuthState.backendSessionToken,
                    statusMessage = statusMessage,
                    lastEntitlementRefreshAtEpochSeconds = java.time.Instant.now().epochSecond,
                ),
            )
        }
    }

    private fun persistConnectionStatus(raw: String, fallbackSessionToken: String?) {
        val root = JSONObject(raw)
        // The fields may be wrapped in a "data" object or sit at the top level.
        val payload = root.optJSONObject("data") ?: root
        // An unknown or missing connection_state keeps the current state instead of resetting it.
        val connectionState = when (payload.optString("connection_state").lowercase()) {
            "connected", "active" -> StravaConnectionState.Connected
            "expired" -> StravaConnectionState.Expired
            "revoked" -> StravaConnectionState.Revoked
            "reconnect_required" -> StravaConnectionState.ReconnectRequired
            "disconnected", "missing" -> StravaConnectionState.Disconnected
            else -> repository.state.value.stravaAuthState.connectionState
        }
        // Session token falls back from session_token to connection_session_token to the caller's
        // token. A blank value counts as missing.
        val sessionToken = payload.optString("session_token").ifBlank {
            payload.optString("connection_session_token").ifBlank { fallbackSessionToken }
        }
        // Key presence decides, not value: a present but blank or null minimum version clears the
        // stored one, and an absent key keeps it.
        val explicitMinimumVersionProvided = payload.has("minimum_version_required") || payload.has("minimumVersionRequired")
        val explicitMinimumVersion = payload.optNonBlankString("minimum_version_required", "minimumVersionRequired")
        val entitlementSnapshot = payload.optJSONObject("entitlement_snapshot")
            ?: payload.optJSONObject("entitlementSnapshot")
        // Same presence rule for the lifetime count. A top-level value wins over the one inside
        // the entitlement snapshot.
        val explicitHomeCountProvided =
            payload.hasAny("lifetime_synced_count", "lifetimeSyncedCount") ||
                (entitlementSnapshot?.hasAny("lifetime_synced_count", "lifetimeSyncedCount") == true)
        val explicitHomeCount =
            payload.optOptionalInt("lifetime_synced_count", "lifetimeSyncedCount")
                ?: entitlementSnapshot?.optOptionalInt("lifetime_synced_count", "lifetimeSyncedCount")
        repository.update { app ->
            app.copy(
                stravaAuthState = app.stravaAuthState.copy(
                    connectionState = connectionState,
                    athleteID = decodeStravaID(payload.opt("athlete_id"))?.toString()
                        ?: decodeStravaID(entitlementSnapshot?.opt("athlete_id"))?.toString()
                        ?: app.stravaAuthState.athleteID,
                    accountDisplayName = payload.optString("account_display_name")
                        .ifBlank { app.stravaAuthState.accountDisplayName },
                    accessTokenExpiresAtEpochSeconds = parseEpochSeconds(payload.optString("token_expires_at"))
                        ?: app.stravaAuthState.accessTokenExpiresAtEpochSeconds,
                    backendSessionToken = sessionToken,
                    statusMessage = null,
                    minimumVersionRequired = if (explicitMinimumVersionProvided) explicitMinimumVersion else app.stravaAuthState.minimumVersionRequired,
                    homeLifetimeSyncedCount = if (explicitHomeCountProvided) explicitHomeCount else app.stravaAuthState.homeLifetimeSyncedCount,
                    lastTokenRefreshAtEpochSeconds = java.time.Instant.now().epochSecond,
                    lastEntitlementRefreshAtEpochSeconds = java.time.Instant.now().epochSecond,
                ),
            )
        }
    }

    @Throws(JSONException::class)
    private fun parseSyncAuthorization(raw: String, fallbackSessionToken: String?): SyncAuthorizationResult {
        val root = JSONObject(raw)
        val payload = root.optJSONObject("data") ?: root
        // The connection state is stored before the authorization is read, so the call persists
        // state even though it returns only the sync decision.
        persistConnectionStatus(raw, fallbackSessionToken)
        val authorization = payload.optJSONObject("sync_authorization") ?: payload
        // Sync is denied when neither "allowed" nor "sync_allowed" is present.
        val allowed = if (authorization.has("allowed")) {
            authorization.optBoolean("allowed", false)
        } else if (payload.has("sync_allowed")) {
            payload.optBoolean("sync_allowed", false)
        } else {
            false
        }
        val message = authorization.optNullableString("message")
            ?: payload.optNullableString("sync_message")
            ?: if (allowed) "可以同步。" else "当前账号暂不能同步。"
        return SyncAuthorizationResult(allowed = allowed, message = message)
    }

    private fun parseActivities(raw: String): List<ActivityRecord> {
        val array = JSONArray(raw)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // Items without a decodable ID are skipped rather than failing the whole list.
                val id = decodeStravaID(item.opt("id"), item.opt("id_str")) ?: continue
                val idText = id.toString()
                // "type" is preferred over "sport_type". This stays null when both are blank.
                val rawType = item.optString("type").ifBlank { null }
                    ?: item.optString("sport_type").ifBlank { null }
                add(
                    ActivityRecord(
                        id = "strava-$idText",
                        sourceActivityId = idText,
                        source = ExternalPlatform.Strava,
                        title = item.optString("name").ifBlank { "Strava Activity" },
                        type = activityType(rawType),
                        rawTypeName = rawType,
                        startDateEpochSeconds = parseEpochSeconds(item.optString("start_date")) ?: java.time.Instant.now().epochSecond,
                        distanceMeters = item.optDouble("distance", 0.0),
                        movingTimeSeconds = item.optLong("elapsed_time", item.optLong("moving_time", 0)),
                    ),
                )
            }
        }
    }

    /**
     * The Garmin web check comes first. Any source not listed throws IllegalStateException, so
     * callers must handle a failed upload preparation.
     */
    private suspend fun prepareUploadFile(activity: ActivityRecord): UploadFile {
        return when {
            activity.source.isGarminWebPlatform -> prepareGarminUploadFile(activity)
            activity.source == ExternalPlatform.Coros -> prepareCorosUploadFile(activity)
            activity.source == ExternalPlatform.IGPSPORT -> prepareIgpsportUploadFile(activity)
            activity.source == ExternalPlatform.MageneChina -> prepareOnelapUploadFile(activity)
            else -> throw IllegalStateException("Android 还没完成 ${activity.source.raw} 活动文件导出移植，暂不能真实上传这条活动。")
        }
    }

}
