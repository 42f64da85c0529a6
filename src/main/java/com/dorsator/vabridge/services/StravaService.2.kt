package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import org.json.JSONObject

class StravaService(
    private val repository: AppRepository,
    private val diagnostics: DiagnosticLogger,
) : FitImportService {
    companion object {
        val SCOPES = listOf("read", "activity:write")

        fun backendUrl(path: String): String {
            val base = "https://service.example".trimEnd('/')
            val suffix = path.trimStart('/')
            return "$base/$suffix"
        }
    }

    /**
     * Reports the app platform and version to the backend and stores the returned connection status.
     */
    suspend fun reportClientState() {
        val session = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() } ?: return
        val body = JSONObject()
            .put("platform", "android")
            .put("app_version", androidAppVersionForBackend())
            .put("app_build", "28")
        val raw = awaitConnectionSessionPostWithRefreshRetry(body, "/api/me/connection/strava/client-state", session)
        persistConnectionStatus(raw, repository.state.value.stravaAuthState.backendSessionToken ?: session)
    }

    /**
     * Fetches the Strava entitlement from the backend and stores the returned connection status.
     */
    suspend fun refreshVersionRequirement() {
        val session = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() } ?: return
        val raw = awaitConnectionSessionGetWithRefreshRetry(
            "/api/me/connection/strava/entitlement",
            session,
        )
        persistConnectionStatus(raw, repository.state.value.stravaAuthState.backendSessionToken ?: session)
    }

    suspend fun authorizeSync(activities: List<ActivityRecord>): SyncAuthorizationResult =
        authorizeSync(activities.size)

    private suspend fun authorizeSync(activityCount: Int): SyncAuthorizationResult {
        diagnostics.record(
            "strava.sync_authorization_started",
            mapOf("activity_count" to activityCount),
        )
        val session = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() }
            ?: return SyncAuthorizationResult(
                false,
                "Strava 授权状态不可用，请重新连接 Strava。",
            ).also {
                diagnostics.record(
                    "strava.sync_authorization_failed",
                    mapOf("failure_category" to "backend_session_missing"),
                )
            }
        val body = JSONObject()
            .put("platform", "android")
            .put("app_version", androidAppVersionForBackend())
            .put("app_build", "28")
            .put("activity_count", activityCount)
            .put("quota_activity_count", activityCount)
        val raw = runCatching {
            awaitConnectionSessionPostWithRefreshRetry(body, "/api/me/connection/strava/sync-authorize", session)
        }.onFailure { failure ->
            diagnostics.record(
                "strava.sync_authorization_failed",
                mapOf(
                    "failure_category" to safeStravaUploadFailureCategory(failure),
                    "error_class" to failure.javaClass.simpleName,
                ),
            )
        }.getOrThrow()
        // 用最新 session 解析
        val currentSession = repository.state.value.stravaAuthState.backendSessionToken
        val result = parseSyncAuthorization(raw, currentSession ?: session)
        diagnostics.record(
            "strava.sync_authorization_completed",
            mapOf(
                "allowed" to result.allowed,
                "activity_count" to activityCount,
            ),
        )
        return result
    }

    suspend fun reportSyncSuccess(results: List<SyncResultItem>) {
        reportSyncSuccess(results.count { it.status == SyncStatus.Completed })
    }

    private suspend fun reportSyncSuccess(successfulActivityCount: Int) {
        if (successfulActivityCount <= 0) return
        diagnostics.record(
            "strava.sync_completion_report_started",
            mapOf("successful_activity_count" to successfulActivityCount),
        )
        val session = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() }
            ?: return Unit.also {
                diagnostics.record(
                    "strava.sync_completion_report_failed",
                    mapOf("failure_category" to "backend_session_missing"),
                )
            }
        val body = JSONObject()
            .put("platform", "android")
            .put("app_version", androidAppVersionForBackend())
            .put("app_build", "28")
            .put("successful_activity_count", successfulActivityCount)
            .put("quota_activity_count", successfulActivityCount)
        val result = runCatching {
            val raw = awaitConnectionSessionPostWithRefreshRetry(body, "/api/me/connection/strava/sync-success", session)
            val currentSession = repository.state.value.stravaAuthState.backendSessionToken
            persistConnectionStatus(raw, currentSession ?: session)
        }
        if (result.isSuccess) {
            diagnostics.record(
                "strava.sync_completion_report_succeeded",
                mapOf("successful_activity_count" to successfulActivityCount),
            )
        }
        result.onFailure { failure ->
            diagnostics.record(
                "strava.sync_completion_report_failed",
                mapOf(
                    "failure_category" to safeStravaUploadFailureCategory(failure),
                    "error_class" to failure.javaClass.simpleName,
                ),
            )
        }.getOrThrow()
    }

}
