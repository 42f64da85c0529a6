package com.dorsator.vabridge.services

import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class StravaService(
    private val repository: AppRepository,
    private val diagnostics: DiagnosticLogger,
) : FitImportService {
    private val refreshMutex = kotlinx.coroutines.sync.Mutex()
    private var refreshInFlight: CompletableDeferred<Result<String>>? = null

    companion object {
        val SCOPES = listOf("activity:read_all", "activity:write")

        fun backendUrl(path: String): String =
            "https://api.backend.example".trimEnd('/') + "/" + path.trimStart('/')
    }

    /**
     * Returns a usable access token: a fresh cached one when possible, otherwise the result of a
     * single shared refresh that concurrent callers join.
     */
    private suspend fun resolveAccessToken(
        forceRefresh: Boolean = false,
        rejectedAccessToken: String? = null,
        diagnosticContext: String? = null,
    ): String {
        val state = repository.state.value.stravaAuthState
        val existing = state.accessToken?.takeIf { it.isNotBlank() }
        val nowEpochSeconds = Instant.now().epochSecond
        val cachedTokenIsFresh = existing != null && (
            (
                !forceRefresh &&
                    isStravaAccessTokenFresh(
                        expiresAtEpochSeconds = state.accessTokenExpiresAtEpochSeconds,
                        nowEpochSeconds = nowEpochSeconds,
                    )
                ) ||
                (
                    forceRefresh &&
                        rejectedAccessToken != null &&
                        existing != rejectedAccessToken
                    )
            )
        if (cachedTokenIsFresh) {
            return requireNotNull(existing)
        }

        var resolvedToken: String? = null
        var leaderCall: CompletableDeferred<Result<String>>? = null
        var leaderRefreshToken: String? = null
        refreshMutex.withLock {
            val currentState = repository.state.value.stravaAuthState
            val currentToken = currentState.accessToken?.takeIf { it.isNotBlank() }
            if (forceRefresh) {
                if (
                    rejectedAccessToken != null &&
                    currentToken != null &&
                    currentToken != rejectedAccessToken
                ) {
                    resolvedToken = currentToken
                }
            } else if (
                currentToken != null &&
                isStravaAccessTokenFresh(
                    expiresAtEpochSeconds = currentState.accessTokenExpiresAtEpochSeconds,
                    nowEpochSeconds = Instant.now().epochSecond,
                )
            ) {
                resolvedToken = currentToken
            }
            if (resolvedToken != null) {
                return@withLock
            }
            val inFlight = refreshInFlight
            if (inFlight != null) {
                leaderCall = inFlight
                return@withLock
            }
            val refreshToken = currentState.refreshToken
            if (refreshToken.isNullOrBlank()) {
                throw StravaAuthorizationException("")
            }
            val created = CompletableDeferred<Result<String>>()
            refreshInFlight = created
            leaderCall = created
            leaderRefreshToken = refreshToken
        }
        resolvedToken?.let { result ->
            if (diagnosticContext != null && forceRefresh) {
                diagnostics.record(
                    "strava.authorization_refresh_reused",
                    mapOf("context" to diagnosticContext),
                )
            }
            return result
        }

        val currentCall = checkNotNull(leaderCall)
        if (leaderRefreshToken == null) {
            if (diagnosticContext != null) {
                diagnostics.record(
                    "strava.authorization_refresh_joined",
                    mapOf("context" to diagnosticContext),
                )
            }
            return currentCall.await().getOrThrow()
        }

        val newToken = runCatching {
            if (diagnosticContext != null) {
                diagnostics.record(
                    "strava.authorization_refresh_started",
                    mapOf(
                        "context" to diagnosticContext,
                        "forced" to forceRefresh,
                    ),
                )
            }
            val payload = requestToken(
                grantType = "refresh_token",
                code = null,
                refreshToken = leaderRefreshToken,
            )
            persistTokenPayload(
                payload = payload,
                message = "Strava 授权已自动更新，连接保持可用。",
            )
            payload.accessToken
        }
        if (diagnosticContext != null) {
            diagnostics.record(
                if (newToken.isSuccess) "strava.authorization_refresh_succeeded"
                else "strava.authorization_refresh_failed",
                mapOf(
                    "context" to diagnosticContext,
                    "forced" to forceRefresh,
                    "failure_category" to newToken.exceptionOrNull()?.let { thrown ->
                        safeStravaUploadFailureCategory(thrown)
                    },
                ),
            )
        }
        currentCall.complete(newToken)
        withContext(NonCancellable) {
            refreshMutex.withLock {
                if (refreshInFlight === currentCall) {
                    refreshInFlight = null
                }
            }
        }
        return newToken.getOrThrow()
    }

}
