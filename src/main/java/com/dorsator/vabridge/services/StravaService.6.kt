package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.OnboardingState
import com.dorsator.vabridge.core.OnboardingStep
import com.dorsator.vabridge.core.PreflightDecision
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.WebDAVCheckStatus
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import java.time.Instant
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class StravaService(
    private val repository: AppRepository,
    private val http: OkHttpClient,
    private val diagnostics: DiagnosticLogger,
) : FitImportService {
    /**
     * Each attempt builds its request with the current token. On retry, the rejected token is
     * passed along with forceRefresh. The authorization-failure handler marks the connection
     * ReconnectRequired.
     */
    private suspend fun awaitStravaApiString(
        buildRequest: (String) -> Request,
    ): String = withStravaUnauthorizedRetry(
        resolveToken = { resolveAccessToken() },
        refreshToken = { rejectedToken -> resolveAccessToken(forceRefresh = true, rejectedAccessToken = rejectedToken) },
        execute = { accessToken -> awaitString(http, buildRequest(accessToken)) },
        onAuthorizationFailure = { failure -> markStravaAuthorizationInvalid(failure) },
    )

    /**
     * This is the same retry flow as above, with diagnostics recorded for each retry and for
     * authorization failure, tagged with the operation name.
     */
    private suspend fun awaitStravaUploadApiString(
        operation: String,
        buildRequest: (String) -> Request,
    ): String {
        // Mutated from the execute and refreshToken lambdas. It only counts executions that threw,
        // never successful ones.
        var attempt = 0
        return withStravaUnauthorizedRetry(
            resolveToken = { resolveAccessToken(diagnosticContext = "upload") },
            refreshToken = { rejectedToken ->
                diagnostics.record(
                    type = "strava.upload_retry_started",
                    fields = mapOf(
                        "operation" to operation,
                        "reason" to "http_401",
                        "next_attempt" to attempt + 1,
                    ),
                )
                resolveAccessToken(
                    forceRefresh = true,
                    rejectedAccessToken = rejectedToken,
                    diagnosticContext = "upload_retry",
                )
            },
            execute = { accessToken ->
                try {
                    awaitString(http, buildRequest(accessToken))
                } catch (error: Throwable) {
                    // Counting only failed executions before rethrowing lets the retry record
                    // report the next attempt number. After one rejected upload, attempt is 1, so
                    // next_attempt is logged as 2.
                    attempt += 1
                    throw error
                }
            },
            onAuthorizationFailure = { failure ->
                diagnostics.record(
                    type = "strava.upload_authorization_invalid",
                    fields = mapOf(
                        "operation" to operation,
                        "failure_category" to "authorization",
                    ),
                )
                markStravaAuthorizationInvalid(failure)
            },
        )
    }

    /**
     * Runs when an authorization failure is reported. lastVerifiedAt is stamped even though
     * verification failed. The fixed prompt is used only when the error has no message.
     */
    private fun markStravaAuthorizationInvalid(error: Throwable) {
        repository.update { app ->
            app.copy(
                stravaAuthState = app.stravaAuthState.copy(
                    state = StravaConnectionState.ReconnectRequired,
                    lastVerifiedAt = Instant.now().epochSecond,
                    lastErrorMessage = error.message ?: "Strava 授权已失效，请重新连接 Strava。",
                )
            )
        }
    }

    private suspend fun requestToken(
        grantType: String,
        code: String?,
        refreshToken: String?,
    ): StravaTokenPayload {
        // The state is read once, so the request body and header use the session token current at
        // call time.
        val app = repository.state.value
        val payload = JSONObject()
            .put("client_id", "YOUR_STRAVA_CLIENT_ID")
            .put("grant_type", grantType)
            .put("app_version", androidAppVersionForBackend())
            .put("app_build", "28")
            .put("platform", "android")
        // Any other grant type sends neither a code nor a refresh token. It also goes to the
        // exchange endpoint below.
        when (grantType) {
            "authorization_code" -> {
                payload.put("code", code)
                payload.put("redirect_uri", "vabridge://localhost/callback")
            }

            "refresh_token" -> {
                payload.put("refresh_token", refreshToken)
            }
        }
        // A blank session token is treated as absent. A non-blank one is sent both in the body and
        // as the Bearer header below.
        app.stravaAuthState.backendSessionToken
            ?.ifBlank { null }
            ?.let { payload.put("session_token", it) }
        val endpointPath = if (grantType == "refresh_token") {
            "/api/strava/oauth/token/refresh"
        } else {
            "/api/strava/oauth/token/exchange"
        }
        return parseTokenPayload(
            awaitBackendString(
                client = http,
                endpointPath = endpointPath,
            ) { endpoint ->
                val builder = Request.Builder()
                    .url(endpoint)
                    .header("Content-Type", "application/json")
                    .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                app.stravaAuthState.backendSessionToken
                    ?.ifBlank { null }
                    ?.let { builder.header("Authorization", "Bearer $it") }
                builder.build()
            },
        )
    }

    private fun androidAppVersionForBackend(): String = "2.1.4"

    private fun parseTokenPayload(raw: String): StravaTokenPayload {
        val root = JSONObject(raw)
        // The backend may wrap the token fields in a "data" envelope.
        val json = root.optJSONObject("data") ?: root
        // Without an access token this throws, using the backend's message field when one is
        // present.
        val accessToken = json.optString("access_token").ifBlank { null }
            ?: throw IllegalStateException(
                json.optString("message", "Strava token response did not include an access token.")
            )
        val expiresAt = when {
            json.has("expires_at") -> json.optLong("expires_at").takeIf { it > 0L }
            json.has("token_expires_at") -> parseEpochSeconds(json.optString("token_expires_at"))
            else -> null
        } ?: (Instant.now().epochSecond + json.optLong("expires_in", 21_600L))
        val athlete = json.optJSONObject("athlete")
        // A missing or unrecognised connection_state is treated as Connected. athlete_id takes
        // precedence over the nested athlete object's id fields.
        return StravaTokenPayload(
            accessToken = accessToken,
            athleteId = decodeStravaID(json.opt("athlete_id"))?.toString()
                ?: athlete?.let { decodeStravaID(it.opt("id"), it.opt("id_str"))?.toString() },
            refreshToken = json.optString("refresh_token").ifBlank { null },
            expiresAtEpochSeconds = expiresAt,
            accountDisplayName = json.optString("account_display_name").ifBlank { null }
                ?: athlete?.let { formattedAthleteName(it) },
            backendSessionToken = json.optString("session_token").ifBlank { null }
                ?: json.optString("connection_session_token").ifBlank { null },
            connectionState = when (json.optString("connection_state").lowercase(Locale.ROOT)) {
                "active", "connected" -> StravaConnectionState.Connected
                "expired" -> StravaConnectionState.Expired
                "revoked" -> StravaConnectionState.Revoked
                "reconnect_required" -> StravaConnectionState.ReconnectRequired
                else -> StravaConnectionState.Connected
            },
        )
    }

    private fun persistTokenPayload(
        payload: StravaTokenPayload,
        message: String?,
    ) {
        // Onboarding and Strava auth are both derived from the same app value passed to update.
        // Both are written in a single update call.
        repository.update { app ->
            val snapshot = app.preflightSnapshot
            // A missing preflight snapshot counts as not completed.
            val hasCompletedPreflight = snapshot?.isSuccessful == true
            // A reconnect after a successful preflight puts onboarding in Degraded, with a Pending
            // decision and preflightStartedAt set to 0. Otherwise onboarding is Connected and both
            // fields are null.
            val transitionedState = if (hasCompletedPreflight) OnboardingState.Degraded else OnboardingState.Connected
            app.copy(
                onboarding = app.onboarding.copy(
                    state = transitionedState,
                    currentStep = OnboardingStep.Completed,
                    canManualContinue = app.permissions.isReadyForRecording &&
                        app.publicSyncSettings.webdavCheckStatus == WebDAVCheckStatus.Connected,
                    preflightDecision = if (hasCompletedPreflight) PreflightDecision.Pending else null,
                    preflightInFlight = false,
                    webdavPassedWithErrors = false,
                    sportAppConfirmed = false,
                    preflightStartedAt = if (hasCompletedPreflight) 0L else null,
                    completedAt = null,
                    stravaConnectionIssue = null,
                ),
                stravaAuthState = app.stravaAuthState.copy(
                    state = payload.connectionState,
                    athleteId = payload.athleteId,
                    accountDisplayName = payload.accountDisplayName,
                    accessToken = payload.accessToken,
                    refreshToken = payload.refreshToken,
                    backendSessionToken = payload.backendSessionToken,
                    accessTokenExpiresAtEpochSeconds = payload.expiresAtEpochSeconds,
                    requestIssue = null,
                    lastVerifiedAt = Instant.now().epochSecond,
                    lastErrorMessage = message,
                )
            )
        }
    }
}
