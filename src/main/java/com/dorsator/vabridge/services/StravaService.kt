package com.dorsator.vabridge.services

import android.net.Uri
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.StravaAuthState
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import com.dorsator.vabridge.diagnostics.NoOpDiagnosticLogger
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

class StravaService(
    private val repository: AppRepository,
    private val http: OkHttpClient,
    private val diagnostics: DiagnosticLogger = NoOpDiagnosticLogger,
    private val garminInternationalArchiveDownloader: suspend (String) -> ByteArray,
) : FitImportService {
    private val refreshMutex = Mutex()
    private var refreshInFlight: CompletableDeferred<Result<String>>? = null

    fun beginOAuth(): Uri {
        val state = UUID.randomUUID().toString()
        repository.update { app ->
            app.copy(
                stravaAuthState = app.stravaAuthState.copy(
                    connectionState = StravaConnectionState.Disconnected,
                    oauthState = state,
                    lastAuthorizationCode = null,
                    message = null,
                    lastUpdatedEpochSeconds = Instant.now().epochSecond,
                ),
            )
        }

        return Uri.parse(STRAVA_MOBILE_AUTHORIZE).buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("approval_prompt", "auto")
            .appendQueryParameter("scope", SCOPES.joinToString(","))
            .appendQueryParameter("state", state)
            .build()
    }

    fun handleOAuthCallback(uri: Uri): Boolean {
        synchronized(this) {
            if (uri.scheme != "vabridge" || uri.host != "localhost" || uri.path != "/callback") {
                return false
            }

            var shouldExchange = false
            repository.update { app ->
                val decision = evaluateStravaOAuthCallback(
                    current = app.stravaAuthState,
                    callbackState = uri.getQueryParameter("state"),
                    code = uri.getQueryParameter("code"),
                    callbackUri = uri.toString(),
                    error = uri.getQueryParameter("error"),
                    nowEpochSeconds = Instant.now().epochSecond,
                )
                    ?: return@update app

                shouldExchange = decision.shouldExchangeCode
                app.copy(stravaAuthState = decision.state)
            }

            return shouldExchange
        }
    }

    suspend fun exchangeCapturedCodeForToken() {
        val code = repository.state.value.stravaAuthState.lastAuthorizationCode
        if (code.isNullOrBlank()) {
            repository.update {
                it.copy(
                    stravaAuthState = it.stravaAuthState.copy(
                        message = "No authorization code captured.",
                    ),
                )
            }
            return
        }

        repository.update {
            it.copy(
                stravaAuthState = it.stravaAuthState.copy(
                    connectionState = StravaConnectionState.ReconnectRequired,
                    message = "正在完成 Strava 连接。",
                    lastUpdatedEpochSeconds = Instant.now().epochSecond,
                ),
            )
        }

        runCatching { requestToken(grantType = "authorization_code", code = code, refreshToken = null) }
            .onSuccess { payload ->
                persistTokenPayload(payload, message = null)
                runCatching { reportClientState() }
                runCatching { refreshVersionRequirement() }
            }
            .onFailure { error ->
                repository.update {
                    it.copy(
                        stravaAuthState = it.stravaAuthState.copy(
                            connectionState = StravaConnectionState.ReconnectRequired,
                            message = error.message ?: "Strava token exchange failed.",
                            lastUpdatedEpochSeconds = Instant.now().epochSecond,
                        ),
                    )
                }
            }
    }

    companion object {
        const val CLIENT_ID = ""
        const val REDIRECT_URI = "vabridge://localhost/callback"
        const val BACKEND_BASE_URL = "https://api.sync-backend.example"
        const val TOKEN_EXCHANGE_PATH = "/api/strava/oauth/token/exchange"
        const val TOKEN_REFRESH_PATH = "/api/strava/oauth/token/refresh"
        const val STRAVA_MOBILE_AUTHORIZE = "https://www.strava.com/oauth/mobile/authorize"
        const val STRAVA_ACTIVITIES_URL = "https://www.strava.com/api/v3/athlete/activities"
        const val STRAVA_ACTIVITY_URL = "https://www.strava.com/api/v3/activities"
        const val STRAVA_UPLOADS_URL = "https://www.strava.com/api/v3/uploads"
        const val CLIENT_STATE_PATH = "/api/me/connection/strava/client-state"
        const val SYNC_AUTHORIZE_PATH = "/api/me/connection/strava/sync-authorize"
        const val SYNC_SUCCESS_PATH = "/api/me/connection/strava/sync-success"
        const val ENTITLEMENT_PATH = "/api/me/connection/strava/entitlement"
        const val GARMIN_APP_BASE_URL = "https://connect.garmin.cn"
        const val GARMIN_APP_VERSION = ""
        const val GARMIN_ACCEPT_LANGUAGE = ""
        const val COROS_WEB_BASE_URL = "https://t.coros.com"
        const val COROS_API_BASE_URL = ""
        const val COROS_WEB_USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36"
        const val IGPSPORT_WEB_BASE_URL = "https://app.igpsport.cn"
        const val IGPSPORT_API_BASE_URL = "https://prod.zh.igpsport.com/service"
        const val IGPSPORT_WEB_USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36"
        const val IGPSPORT_APP_VERSION = "8.07.08"
        const val IGPSPORT_ACCESS_KEY = "YOUR_IGPSPORT_ACCESS_KEY"
        const val IGPSPORT_ACCEPT_LANGUAGE = "zh-Hans"
        const val IGPSPORT_SIGNATURE_SECRET = "YOUR_IGPSPORT_SIGNATURE_SECRET"
        const val ONELAP_WEB_USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36"
        const val COROS_FIT_FILE_TYPE = 4
        val SCOPES = listOf("read", "activity:read_all", "activity:write")
        const val COROS_ACCEPT_LANGUAGE = ""

        fun backendUrl(path: String): String =
            BACKEND_BASE_URL
                .trimEnd('/')
                .plus("/")
                .plus(path.trimStart('/'))
    }

}
