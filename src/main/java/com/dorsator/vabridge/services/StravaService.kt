/*
 * Moves activities from other platforms to Strava and keeps the Strava connection state in
 * AppRepository current. beginOAuth, handleOAuthCallback and exchangeCapturedCodeForToken must run
 * in that order: each step reads what the previous one stored in stravaAuthState, ending with
 * tokens and a backend session token. The backend session drives quota calls (sync-authorize,
 * sync-success, client-state, entitlement), and a 401 there gets one credential refresh and one
 * retry. Strava API calls take their access token from resolveAccessToken, where refreshMutex and
 * refreshInFlight let concurrent callers share one refresh. An upload downloads the source file,
 * pins the Strava athlete captured at the start, submits a multipart request, then polls for the
 * result and sets the sport type.
 */
package com.dorsator.vabridge.services

import android.net.Uri
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ActivityType
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.core.GarminPlatformConfig
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.StravaAuthState
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.core.garminChinaConfigOrNull
import com.dorsator.vabridge.core.garminCsrfHeaders
import com.dorsator.vabridge.core.GarminInternationalConfig
import com.dorsator.vabridge.core.isGarminWebPlatform
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import com.dorsator.vabridge.data.FitImportUploadResult
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import com.dorsator.vabridge.diagnostics.NoOpDiagnosticLogger
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements FitImportService, so the FIT import flow reuses the same quota check, upload wrapper,
 * status parsing and success report as normal syncs. The injected archive downloader is called
 * only for GarminInternational activities. It receives the activity's sourceID and must return the
 * raw archive bytes, which are later fed to GarminZipUploadFileExtractor.
 */
class StravaService(
    private val repository: AppRepository,
    internal val http: OkHttpClient,
    internal val diagnostics: DiagnosticLogger = NoOpDiagnosticLogger,
    private val garminInternationalArchiveDownloader: suspend (String) -> ByteArray,
) : FitImportService {
    /**
     * Guards only the choice of who refreshes and the clearing of refreshInFlight. It is never
     * held across the token request itself, so callers that join a refresh wait on the deferred,
     * not on the lock.
     */
    private val refreshMutex = Mutex()
    /**
     * The refresh now in progress, shared by every concurrent resolveAccessToken caller, or null
     * when none is running. The caller that started it completes it with success or failure, then
     * clears it only if the slot still holds this same instance.
     */
    private var refreshInFlight: CompletableDeferred<Result<String>>? = null

    /**
     * Stores a fresh random state value before building the authorize URL, so handleOAuthCallback
     * can match the returned state against pendingOAuthState. Any earlier captured code or error
     * is cleared, and the connection shows Disconnected until a token exchange succeeds.
     */
    fun beginOAuth(): Uri {
        val state = UUID.randomUUID().toString()
        repository.update { app ->
            app.copy(
                stravaAuthState = app.stravaAuthState.copy(
                    connectionState = StravaConnectionState.Disconnected,
                    pendingOAuthState = state,
                    lastAuthorizationCode = null,
                    lastErrorDescription = null,
                    updatedAtEpochSeconds = Instant.now().epochSecond,
                ),
            )
        }

        // Scopes are joined with commas, giving
        // read,activity:read_all,activity:write,profile:read_all. The state query parameter
        // carries the same UUID just saved in the repository.
        return Uri.parse(STRAVA_MOBILE_AUTHORIZE).buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("approval_prompt", "auto")
            .appendQueryParameter("scope", SCOPES.joinToString(","))
            .appendQueryParameter("state", state)
            .build()
    }

    /**
     * Returns true only when the URI matched and the decision asks for a code exchange;
     * exchangeCapturedCodeForToken is then the call that consumes the stored code.
     * synchronized(this) stops two callbacks from racing through the same pending state.
     */
    fun handleOAuthCallback(uri: Uri): Boolean {
        synchronized(this) {
            if (uri.scheme != "vabridge" || uri.host != "localhost" || uri.path != "/callback") {
                return false
            }

            // Starts false and is set only inside the update lambda, so a null decision returns
            // false.
            var shouldExchange = false
            // When evaluateStravaOAuthCallback returns null, the app state is returned unchanged
            // and no exchange is requested.
            repository.update { app ->
                val decision = evaluateStravaOAuthCallback(
                    current = app.stravaAuthState,
                    returnedState = uri.getQueryParameter("state"),
                    authorizationCode = uri.getQueryParameter("code"),
                    callbackUrl = uri.toString(),
                    errorDescription = uri.getQueryParameter("error"),
                    nowEpochSeconds = Instant.now().epochSecond,
                )
                    ?: return@update app

                shouldExchange = decision.shouldExchangeCode
                app.copy(stravaAuthState = decision.state)
            }

            return shouldExchange
        }
    }

    /**
     * Reads the code that handleOAuthCallback captured. With a null or blank code only an error
     * description is written, and no request is made.
     */
    suspend fun exchangeCapturedCodeForToken() {
        val code = repository.state.value.stravaAuthState.lastAuthorizationCode
        if (code.isNullOrBlank()) {
            repository.update {
                it.copy(
                    stravaAuthState = it.stravaAuthState.copy(
                        lastErrorDescription = "No authorization code captured.",
                    ),
                )
            }
            return
        }

        // The state is set to ReconnectRequired with an in-progress message before the request. A
        // failure leaves it at ReconnectRequired; a success is overwritten by persistTokenPayload
        // with the payload's own connection state.
        repository.update {
            it.copy(
                stravaAuthState = it.stravaAuthState.copy(
                    connectionState = StravaConnectionState.ReconnectRequired,
                    lastErrorDescription = "正在完成 Strava 连接。",
                    updatedAtEpochSeconds = Instant.now().epochSecond,
                ),
            )
        }

        // Failures from requestToken are caught and stored as lastErrorDescription instead of
        // being thrown to the caller.
        runCatching { requestToken(grantType = "authorization_code", code = code, refreshToken = null) }
            .onSuccess { payload ->
                persistTokenPayload(payload, statusMessage = null)
                // Reporting the client state and fetching the entitlement are best-effort
                // follow-ups: their failures are swallowed, so a successful exchange stands. Both
                // need the backend session token that persistTokenPayload has just stored, and
                // both return early if it is missing.
                runCatching { reportClientState() }
                runCatching { refreshVersionRequirement() }
            }
            .onFailure { error ->
                repository.update {
                    it.copy(
                        stravaAuthState = it.stravaAuthState.copy(
                            connectionState = StravaConnectionState.ReconnectRequired,
                            lastErrorDescription = error.message ?: "Strava token exchange failed.",
                            updatedAtEpochSeconds = Instant.now().epochSecond,
                        ),
                    )
                }
            }
    }

    /**
     * Reports the app platform and version to the backend and stores the returned connection status.
     */
    suspend fun reportClientState() {
        // Without a non-blank backend session token there is nothing to authenticate with, so the
        // method returns silently.
        val session = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() } ?: return
        val body = JSONObject()
            .put("platform", "android")
            .put("app_version", androidAppVersionForBackend())
            .put("app_build", "28")
        // After a 401 the helper may refresh and retry with a newer session token, so the state is
        // read again on the next line instead of reusing session.
        val raw = awaitConnectionSessionPostWithRefreshRetry(body, "/api/me/connection/strava/client-state", session)
        // The token used for the request is the fallback when state holds none.
        // persistConnectionStatus uses it only when the response carries no session token of its
        // own.
        persistConnectionStatus(raw, repository.state.value.stravaAuthState.backendSessionToken ?: session)
    }

    /**
     * Fetches the Strava entitlement from the backend and stores the returned connection status.
     */
    suspend fun refreshVersionRequirement() {
        // Same early return as reportClientState when no backend session exists.
        val session = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() } ?: return
        // GET counterpart of reportClientState. The response goes through the same
        // persistConnectionStatus, which stamps versionRequirementCheckedAtEpochSeconds and may
        // update minimumVersionRequired.
        val raw = awaitConnectionSessionGetWithRefreshRetry(
            "/api/me/connection/strava/entitlement",
            session,
        )
        persistConnectionStatus(raw, repository.state.value.stravaAuthState.backendSessionToken ?: session)
    }

    /**
     * The backend authorizes by count only, so the list is reduced to its size.
     */
    suspend fun authorizeSync(activities: List<ActivityRecord>): SyncAuthorizationResult =
        authorizeSync(activities.size)

    /**
     * Asks the backend whether activityCount activities may be synced now. A missing session
     * returns a disallowed result with a message instead of throwing. Request failures are logged
     * with a category and the exception class, then rethrown.
     */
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
        // activity_count and quota_activity_count carry the same number; five selected activities
        // send 5 in both fields.
        val body = JSONObject()
            .put("platform", "android")
            .put("app_version", androidAppVersionForBackend())
            .put("app_build", "28")
            .put("activity_count", activityCount)
            .put("quota_activity_count", activityCount)
        // getOrThrow rethrows after the diagnostic, so callers still see network and authorization
        // failures.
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
        // parseSyncAuthorization also persists the connection status as a side effect before it
        // reads the allowed flag.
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

    /**
     * Only Completed results are counted. Skipped duplicates, Failed items and Submitted items
     * still processing are not, so [Completed, Skipped, Completed] reports 2.
     */
    suspend fun reportSyncSuccess(results: List<SyncResultItem>) {
        reportSyncSuccess(results.count { it.status == SyncStatus.Completed })
    }

    private suspend fun reportSyncSuccess(successfulActivityCount: Int) {
        // A count of zero or less sends nothing and records no diagnostics.
        if (successfulActivityCount <= 0) return
        diagnostics.record(
            "strava.sync_completion_report_started",
            mapOf("successful_activity_count" to successfulActivityCount),
        )
        // A missing session is logged and the method returns, whereas a failed request is logged
        // and thrown.
        val session = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() }
            ?: return Unit.also {
                diagnostics.record(
                    "strava.sync_completion_report_failed",
                    mapOf("failure_category" to "backend_session_missing"),
                )
            }
        // Same platform, version and build fields as the other backend calls, with the success
        // count written twice.
        val body = JSONObject()
            .put("platform", "android")
            .put("app_version", androidAppVersionForBackend())
            .put("app_build", "28")
            .put("successful_activity_count", successfulActivityCount)
            .put("quota_activity_count", successfulActivityCount)
        // persistConnectionStatus runs inside the same runCatching, so an unparsable response body
        // takes the same failure path as a network error.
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
        // onFailure returns the same Result, so getOrThrow rethrows the failure after logging it;
        // a success falls through with Unit.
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

    // ── Connection session ────────────────────────────────────────────────────
    private suspend fun awaitConnectionSessionPostWithRefreshRetry(
        body: JSONObject,
        path: String,
        sessionToken: String
    ): String {
        // On success the try block returns at once. Only an IOException that is an HTTP 401
        // reaches the refresh; other IOExceptions and all other exceptions propagate unchanged.
        // failure keeps that 401 so it can be thrown if no session token is left after the
        // refresh.
        val failure = try {
            return http.awaitBackendString(path) { url ->
                connectionSessionPostRequest(url, body, sessionToken)
            }
        } catch (error: IOException) {
            if (!isConnectionSessionUnauthorized(error)) throw error
            // If the refresh itself fails, that error propagates instead of the 401, after the
            // connection has been marked ReconnectRequired.
            refreshBackendSessionForSync(sessionToken)
            error
        }

        // Only retry with a session token that is present after the refresh.
        val refreshedToken = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() }
            ?: throw failure
        // The retry gets no further handling: a second 401 or any other failure propagates to the
        // caller.
        return http.awaitBackendString(path) { url ->
            connectionSessionPostRequest(url, body, refreshedToken)
        }
    }

    private suspend fun awaitConnectionSessionGetWithRefreshRetry(path: String, sessionToken: String): String {
        // Same single refresh and single retry as the POST variant, applied to a GET request.
        val failure = try {
            return http.awaitBackendString(path) { url ->
                connectionSessionGetRequest(url, sessionToken)
            }
        } catch (error: IOException) {
            if (!isConnectionSessionUnauthorized(error)) throw error
            refreshBackendSessionForSync(sessionToken)
            error
        }

        // Mirror POST behavior: fail with the original error when no session token is left.
        val refreshedToken = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() }
            ?: throw failure
        return http.awaitBackendString(path) { url ->
            connectionSessionGetRequest(url, refreshedToken)
        }
    }

    /**
     * Serializes the JSON body each time it is called, so the retry sends the same content under a
     * new bearer token.
     */
    private fun connectionSessionPostRequest(
        url: String,
        body: JSONObject,
        sessionToken: String
    ): Request = Request.Builder()
        .url(url)
        .header("Content-Type", "application/json")
        .header("Authorization", "Bearer $sessionToken")
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    /**
     * No method is set on the builder, so OkHttp sends a GET.
     */
    private fun connectionSessionGetRequest(
        url: String,
        sessionToken: String
    ): Request = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $sessionToken")
        .build()

    /**
     * Runs after the backend rejected rejectedSessionToken. If another caller already put a
     * different non-blank session in state, the method returns at once and the caller retries with
     * that session.
     */
    private suspend fun refreshBackendSessionForSync(rejectedSessionToken: String?) {
        // Skip the refresh when the rejected token has already been replaced.
        val currentState = repository.state.value.stravaAuthState
        val currentSessionToken = currentState.backendSessionToken?.takeIf { it.isNotBlank() }
        // A rejected S1 with S2 now in state returns without refreshing; S1 still in state, or no
        // session at all, goes on to refresh.
        if (currentSessionToken != null && currentSessionToken != rejectedSessionToken) {
            return
        }
        try {
            // Forces a Strava token refresh, passing the current access token as the rejected one,
            // so a refresh runs only if nobody replaced it in the meantime. requestToken sends the
            // session token, and persistTokenPayload stores any new session token from the
            // response.
            resolveAccessToken(true, currentState.accessToken)
        } catch (error: Exception) {
            // Cancellation is rethrown as is, so a cancelled sync neither becomes an authorization
            // failure nor marks the connection for reconnect.
            if (error is CancellationException) throw error
            // Any other refresh failure marks the connection ReconnectRequired and is thrown in
            // its converted form.
            val failure = error.asStravaAuthorizationFailure()
            markStravaAuthorizationInvalid(failure)
            throw failure
        }
    }

    /**
     * Only an HttpStatusException with status 401 counts; timeouts and other status codes are
     * treated as ordinary failures.
     */
    private fun isConnectionSessionUnauthorized(error: IOException): Boolean {
        return error is HttpStatusException && error.statusCode == 401
    }

    /**
     * Turns the date range into an epoch window in the device time zone: after the start of the
     * earlier date, before midnight following the later date. A range from day D to day D+1 covers
     * two full local days. Only the first page is requested, holding at most 200 activities.
     */
    suspend fun fetchActivities(range: DateRangeSelection): List<ActivityRecord> {
        // minOf and maxOf make a reversed range behave the same as a forward one.
        val start = minOf(range.startDate, range.endDate).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val end = maxOf(range.startDate, range.endDate).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val url = Uri.parse("https://www.strava.com/api/v3/athlete/activities")
            .buildUpon()
            .appendQueryParameter("after", start.toString())
            .appendQueryParameter("before", end.toString())
            .appendQueryParameter("page", "1")
            .appendQueryParameter("per_page", "200")
            .build()
            .toString()
        // A success marks the connection Connected and clears errors. A failure stores its
        // message; only cancellation and StravaAuthorizationException are rethrown, and every
        // other failure returns an empty list.
        return runCatching {
            // The builder lambda receives the current access token, and a new one if a forced
            // refresh follows a rejection.
            val body = awaitStravaApiString {
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $it")
                    .build()
            }
            parseActivities(body)
        }.onSuccess {
            repository.update {
                val state =
                    it.stravaAuthState.copy(
                        connectionState = StravaConnectionState.Connected,
                        lastErrorDescription = null,
                        updatedAtEpochSeconds = Instant.now().epochSecond,
                    )
                it.copy(stravaAuthState = state)
            }
        }.onFailure { error ->
            repository.update {
                val state =
                    it.stravaAuthState.copy(
                        lastErrorDescription = error.message ?: "Failed to fetch Strava activities.",
                        updatedAtEpochSeconds = Instant.now().epochSecond,
                    )
                it.copy(stravaAuthState = state)
            }
            if (error is CancellationException || error is StravaAuthorizationException) throw error
        }.getOrDefault(emptyList())
    }

    /**
     * Uploads one source activity and returns its outcome. Failures other than cancellation do not
     * escape: they become a Failed item, with rateLimited set for HTTP 429. existingStrava is used
     * only for its size in the start diagnostic. onReceipt fires once Strava acknowledges the
     * submission, before polling starts.
     */
    suspend fun upload(
        activity: ActivityRecord,
        existingStrava: List<ActivityRecord> = emptyList(),
        onReceipt: (SyncResultItem) -> Unit = {},
    ): SyncResultItem {
        // The athlete is captured before the possibly slow file download, so requireUploadAccount
        // can detect an account switch made while the file was being prepared.
        val targetAccountID = repository.state.value.stravaAuthState.athleteID
        diagnostics.record(
            "strava.sync_upload_started",
            mapOf(
                "source" to activity.source.raw,
                "existing_strava_count" to existingStrava.size,
            ),
        )
        return runCatching {
            val uploadFile = prepareUploadFile(activity)
            diagnostics.record(
                "strava.upload_file_prepared",
                mapOf(
                    "source" to activity.source.raw,
                    "data_type" to uploadFile.dataType,
                    "mime_type" to uploadFile.mimeType,
                    "byte_count" to uploadFile.bytes.size,
                ),
            )
            // Checked once after file preparation and again inside each request builder, so no
            // request goes out under a different athlete.
            requireUploadAccount(targetAccountID)
            submitUpload(activity, uploadFile, targetAccountID, onReceipt)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            diagnostics.record(
                "strava.sync_upload_failed",
                mapOf(
                    "failure_category" to safeStravaUploadFailureCategory(error),
                    "error_class" to error::class.java.simpleName,
                ),
            )
            SyncResultItem(
                activity = activity,
                status = SyncStatus.Failed,
                message = error.message ?: "上传到 Strava 失败。",
                targetAccountID = targetAccountID,
                rateLimited = error is HttpStatusException && error.statusCode == 429,
            )
        }
    }

    /**
     * Throws when the athlete recorded at upload start is missing or differs from the current one.
     * Target A with current B fails, and a null target fails even when the current athlete is also
     * null.
     */
    private fun requireUploadAccount(targetAccountID: String?) {
        val currentAccountID = repository.state.value.stravaAuthState.athleteID
        if (targetAccountID.isNullOrBlank() || targetAccountID != currentAccountID) {
            throw IllegalStateException("Strava 账户已变更，请重新选择活动并开始同步。")
        }
    }

    /**
     * Re-checks a Submitted item once. Items without an uploadID, or in any other status, come
     * back unchanged. Failures other than cancellation keep the item as it was, with a note and a
     * rate-limit flag, instead of throwing.
     */
    suspend fun checkUpload(item: SyncResultItem): SyncResultItem {
        val uploadID = item.uploadID ?: return item
        if (item.status != SyncStatus.Submitted) return item
        return try {
            requireUploadAccount(item.targetAccountID)
            val body = awaitStravaUploadApiString("upload_status") { accessToken ->
                requireUploadAccount(item.targetAccountID)
                Request.Builder()
                    .url("https://www.strava.com/api/v3/uploads/$uploadID")
                    .header("Authorization", "Bearer $accessToken")
                    .build()
            }
            // When Strava reports neither an error nor an activity ID yet, uploadResult returns
            // null and the item keeps its status, with Strava's status text as the message when
            // there is one.
            val status = parseUploadStatus(body)
            val result = uploadResult(item.activity, status, item.targetAccountID)
                ?: item.copy(message = status.status ?: item.message)
            // uploadResult builds a fresh item without id, uploadID or target account, so these
            // are copied back from the checked item; a newer upload ID from the response wins.
            result.copy(
                id = item.id,
                uploadID = status.id ?: item.uploadID,
                targetAccountID = item.targetAccountID,
            )
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            item.copy(
                message = "上传状态暂时无法确认：${error.message}",
                rateLimited = error is HttpStatusException && error.statusCode == 429,
            )
        }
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
        // Lock-free fast path. A non-forced call reuses a stored token that
        // isStravaAccessTokenFresh accepts. A forced call reuses the stored token only if it
        // differs from the rejected one, which shows that someone else has already refreshed.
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

        // After the locked block, a set resolvedToken means reuse. leaderCall set with
        // leaderRefreshToken null means join another refresh. Both leader fields set means this
        // call performs the refresh.
        var resolvedToken: String? = null
        var leaderCall: CompletableDeferred<Result<String>>? = null
        var leaderRefreshToken: String? = null
        refreshMutex.withLock {
            // State is read again under the lock, because a refresh may have finished between the
            // fast path and getting the mutex.
            val currentState = repository.state.value.stravaAuthState
            val currentToken = currentState.accessToken?.takeIf { it.isNotBlank() }
            // A forced call never reuses a token just because it is fresh; it must have been
            // replaced. Rejected T1 with current T2 returns T2; current T1 goes on to refresh.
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
            // A refresh already in progress is joined even by a forced call, whichever token that
            // call rejected.
            val inFlight = refreshInFlight
            if (inFlight != null) {
                leaderCall = inFlight
                return@withLock
            }
            val refreshToken = currentState.refreshToken
            // Without a refresh token nothing can be renewed. The exception leaves through
            // withLock, which releases the mutex, and no deferred is registered.
            if (refreshToken.isNullOrBlank()) {
                throw StravaAuthorizationException("Strava 授权已失效，请重新连接 Strava。")
            }
            // Registering the deferred before the lock is released is what makes later callers
            // join this refresh instead of starting another.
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

        // Cannot be null here: the locked block either set leaderCall, set resolvedToken and
        // returned above, or threw.
        val currentCall = checkNotNull(leaderCall)
        if (leaderRefreshToken == null) {
            if (diagnosticContext != null) {
                diagnostics.record(
                    "strava.authorization_refresh_joined",
                    mapOf("context" to diagnosticContext),
                )
            }
            // getOrThrow rethrows the leader's failure in every joined caller, so all of them fail
            // together.
            return currentCall.await().getOrThrow()
        }

        // runCatching captures the leader's own failure too, so the deferred is always completed
        // and joined callers are never left waiting.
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
            // The new token is saved before the deferred is completed, so joined callers and later
            // fast-path reads see the same token.
            persistTokenPayload(
                payload = payload,
                statusMessage = "Strava 授权已自动更新，连接保持可用。",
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
        // Completes before the slot is cleared. A caller that arrives in between joins the
        // finished deferred and gets the result at once.
        currentCall.complete(newToken)
        // NonCancellable lets the slot be cleared even if this coroutine was cancelled during the
        // refresh. Otherwise a finished deferred would stay registered and later callers would
        // keep joining its old result.
        withContext(NonCancellable) {
            refreshMutex.withLock {
                // The identity check stops this call from clearing a newer refresh that another
                // caller has started since.
                if (refreshInFlight === currentCall) {
                    refreshInFlight = null
                }
            }
        }
        return newToken.getOrThrow()
    }

    /**
     * Wires a plain Strava API call to withStravaUnauthorizedRetry. The cached or refreshed token
     * comes first, the refresh hook forces a refresh tied to the rejected token, and the
     * invalid-authorization hook marks the connection ReconnectRequired.
     */
    private suspend fun awaitStravaApiString(
        buildRequest: (String) -> Request,
    ): String = withStravaUnauthorizedRetry(
        resolveToken = { resolveAccessToken() },
        refreshToken = { rejectedToken -> resolveAccessToken(forceRefresh = true, rejectedAccessToken = rejectedToken) },
        request = { accessToken -> http.awaitString(buildRequest(accessToken)) },
        onAuthorizationInvalid = { failure -> markStravaAuthorizationInvalid(failure) },
    )

    /**
     * Same wiring as awaitStravaApiString, but tokens are resolved with an upload diagnostic
     * context and each retry and invalid-authorization event is logged with the operation name.
     */
    private suspend fun awaitStravaUploadApiString(
        operation: String,
        buildRequest: (String) -> Request,
    ): String {
        // Counts failed request attempts. After one rejected request it is 1, so the retry event
        // logs next_attempt as 2.
        var attempt = 0
        return withStravaUnauthorizedRetry(
            resolveToken = { resolveAccessToken(diagnosticContext = "upload") },
            refreshToken = { rejectedToken ->
                diagnostics.record(
                    event = "strava.upload_retry_started",
                    details = mapOf(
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
            request = { accessToken ->
                try {
                    http.awaitString(buildRequest(accessToken))
                } catch (error: Throwable) {
                    // Every failure, not only a 401, raises the counter before being rethrown
                    // unchanged.
                    attempt += 1
                    throw error
                }
            },
            onAuthorizationInvalid = { failure ->
                diagnostics.record(
                    event = "strava.upload_authorization_invalid",
                    details = mapOf(
                        "operation" to operation,
                        "failure_category" to "authorization",
                    ),
                )
                markStravaAuthorizationInvalid(failure)
            },
        )
    }

    /**
     * Tokens stay in place; only the visible state changes to ReconnectRequired, with the
     * failure's message or a default text.
     */
    internal fun markStravaAuthorizationInvalid(error: Throwable) {
        repository.update { app ->
            app.copy(
                stravaAuthState = app.stravaAuthState.copy(
                    connectionState = StravaConnectionState.ReconnectRequired,
                    updatedAtEpochSeconds = Instant.now().epochSecond,
                    lastErrorDescription = error.message ?: "Strava 授权已失效，请重新连接 Strava。",
                )
            )
        }
    }

    /**
     * Posts the grant to the backend token endpoint, never to Strava directly. authorization_code
     * adds the code and redirect URI; refresh_token adds the refresh token. A backend session
     * token, when present, goes both into the body and into a bearer header.
     */
    private suspend fun requestToken(
        grantType: String,
        code: String?,
        refreshToken: String?,
    ): StravaTokenPayload {
        // One state snapshot serves the whole call, so body and header carry the same session
        // token even if state changes meanwhile.
        val app = repository.state.value
        val payload = JSONObject()
            .put("client_id", "YOUR_STRAVA_CLIENT_ID")
            .put("grant_type", grantType)
            .put("app_version", androidAppVersionForBackend())
            .put("app_build", "28")
            .put("platform", "android")
        // Any other grant type string adds no grant-specific field and is posted to the exchange
        // endpoint.
        when (grantType) {
            "authorization_code" -> {
                payload.put("code", code)
                payload.put("redirect_uri", "vabridge://localhost/callback")
            }

            "refresh_token" -> {
                payload.put("refresh_token", refreshToken)
            }
        }
        app.stravaAuthState.backendSessionToken
            ?.ifBlank { null }
            ?.let { payload.put("session_token", it) }
        val endpointPath = if (grantType == "refresh_token") {
            "/api/strava/oauth/token/refresh"
        } else {
            "/api/strava/oauth/token/exchange"
        }
        return parseTokenPayload(
            http.awaitBackendString(
                path = endpointPath,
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

    /**
     * Reads the token fields from the top level or from a data object. A missing access_token
     * throws, using the server's message field when there is one.
     */
    private fun parseTokenPayload(raw: String): StravaTokenPayload {
        val root = JSONObject(raw)
        // The backend may wrap the token fields in a "data" envelope.
        val json = root.optJSONObject("data") ?: root
        val accessToken = json.optString("access_token").ifBlank { null }
            ?: throw IllegalStateException(
                json.optString("message", "Strava token response did not include an access token.")
            )
        // Expiry order: a positive expires_at, else token_expires_at as ISO or epoch text, else
        // now plus expires_in, which defaults to 21600 seconds. An expires_at of 0 falls through
        // to now plus expires_in even when token_expires_at is present.
        val expiresAt = when {
            json.has("expires_at") -> json.optLong("expires_at").takeIf { it > 0L }
            json.has("token_expires_at") -> parseEpochSeconds(json.optString("token_expires_at"))
            else -> null
        } ?: (Instant.now().epochSecond + json.optLong("expires_in", 21_600L))
        // A top-level athlete_id wins. Otherwise the nested athlete object's id or id_str is used,
        // and the same object supplies a display name when account_display_name is blank.
        val athlete = json.optJSONObject("athlete")
        // A missing or unknown connection_state is treated as Connected in this payload.
        return StravaTokenPayload(
            accessToken = accessToken,
            athleteID = decodeStravaID(json.opt("athlete_id"))?.toString()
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

    /**
     * Access token, expiry and connection state are always overwritten. Athlete, display name,
     * refresh token and session token keep their stored values when the payload omits them.
     * pendingOAuthState is cleared, and statusMessage becomes lastErrorDescription, which is null
     * after a normal exchange.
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
                    lastErrorDescription = statusMessage,
                    updatedAtEpochSeconds = Instant.now().epochSecond,
                ),
            )
        }
    }

    /**
     * Applies a backend status response to stravaAuthState. An unknown connection_state keeps the
     * current state, unlike parseTokenPayload, which falls back to Connected; disconnected and
     * missing map to Disconnected.
     */
    private fun persistConnectionStatus(raw: String, fallbackSessionToken: String?) {
        val root = JSONObject(raw)
        val payload = root.optJSONObject("data") ?: root
        val connectionState = when (payload.optString("connection_state").lowercase()) {
            "connected", "active" -> StravaConnectionState.Connected
            "expired" -> StravaConnectionState.Expired
            "revoked" -> StravaConnectionState.Revoked
            "reconnect_required" -> StravaConnectionState.ReconnectRequired
            "disconnected", "missing" -> StravaConnectionState.Disconnected
            else -> repository.state.value.stravaAuthState.connectionState
        }
        // Session order: session_token, then connection_session_token, then the fallback. If
        // neither field is present and the fallback is null, the stored session becomes null.
        val sessionToken = payload.optString("session_token").ifBlank {
            payload.optString("connection_session_token").ifBlank { fallbackSessionToken }
        }
        // Presence is tracked apart from the value: a key holding null or blank clears the stored
        // minimum version, while an absent key keeps it.
        val explicitMinimumVersionProvided = payload.has("minimum_version_required") || payload.has("minimumVersionRequired")
        val explicitMinimumVersion = payload.optNonBlankString("minimum_version_required", "minimumVersionRequired")
        val entitlementSnapshot = payload.optJSONObject("entitlement_snapshot")
            ?: payload.optJSONObject("entitlementSnapshot")
        // The lifetime count may sit at the top level or inside entitlement_snapshot. A present
        // but negative or unparsable value clears the stored count; an absent or JSON-null key
        // keeps it.
        val explicitHomeCountProvided =
            payload.hasAny("lifetime_synced_count", "lifetimeSyncedCount") ||
                (entitlementSnapshot?.hasAny("lifetime_synced_count", "lifetimeSyncedCount") == true)
        val explicitHomeCount =
            payload.optOptionalInt("lifetime_synced_count", "lifetimeSyncedCount")
                ?: entitlementSnapshot?.optOptionalInt("lifetime_synced_count", "lifetimeSyncedCount")
        // Every parsed response clears lastErrorDescription and stamps both the update time and
        // the version check time. The athlete ID comes from the payload, then the snapshot, then
        // the stored value.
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
                    lastErrorDescription = null,
                    minimumVersionRequired = if (explicitMinimumVersionProvided) explicitMinimumVersion else app.stravaAuthState.minimumVersionRequired,
                    homeLifetimeSyncedCount = if (explicitHomeCountProvided) explicitHomeCount else app.stravaAuthState.homeLifetimeSyncedCount,
                    updatedAtEpochSeconds = Instant.now().epochSecond,
                    versionRequirementCheckedAtEpochSeconds = Instant.now().epochSecond,
                ),
            )
        }
    }

    /**
     * Status is persisted first. allowed is then read from sync_authorization, or the payload
     * itself, then from sync_allowed; with neither key the sync is denied. The message follows the
     * same order, ending with a built-in text that depends on the outcome.
     */
    @Throws(JSONException::class)
    private fun parseSyncAuthorization(raw: String, fallbackSessionToken: String?): SyncAuthorizationResult {
        val root = JSONObject(raw)
        val payload = root.optJSONObject("data") ?: root
        persistConnectionStatus(raw, fallbackSessionToken)
        val authorization = payload.optJSONObject("sync_authorization") ?: payload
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

    /**
     * Entries without a decodable id are skipped. The type falls back to sport_type, duration
     * prefers elapsed_time over moving_time, and an unparsable start date becomes the current
     * time. Each record's ID is prefixed with strava-.
     */
    private fun parseActivities(raw: String): List<ActivityRecord> {
        val array = JSONArray(raw)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val id = decodeStravaID(item.opt("id"), item.opt("id_str")) ?: continue
                val idText = id.toString()
                val rawType = item.optString("type").ifBlank { null }
                    ?: item.optString("sport_type").ifBlank { null }
                add(
                    ActivityRecord(
                        id = "strava-$idText",
                        sourceID = idText,
                        source = ExternalPlatform.Strava,
                        title = item.optString("name").ifBlank { "Strava Activity" },
                        type = activityType(rawType),
                        originalTypeName = rawType,
                        startTimeEpochSeconds = parseEpochSeconds(item.optString("start_date")) ?: Instant.now().epochSecond,
                        distanceMeters = item.optDouble("distance", 0.0),
                        durationSeconds = item.optLong("elapsed_time", item.optLong("moving_time", 0)),
                    ),
                )
            }
        }
    }

    /**
     * Picks a per-source downloader. Each returns the bytes with a file name, MIME type and Strava
     * data type. Other sources throw, and upload turns that into a Failed result.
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

    /**
     * Two steps: ask the Coros API for a download URL, using the stored Coros token and the
     * sportType kept in sourcePayload, then fetch the file and apply the user's coordinate mode.
     */
    private suspend fun prepareCorosUploadFile(activity: ActivityRecord): UploadFile {
        val token = repository.state.value.corosStatus.accessToken
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("")
        val sportType = activity.sourcePayload?.toIntOrNull()
            ?: throw IllegalStateException("这条高驰活动缺少 sportType，暂不能下载 FIT 文件。")

        val downloadListUrl = Uri.parse("https://teamcnapi.coros.com/activity/detail/download")
            .buildUpon()
            .appendQueryParameter("labelId", activity.sourceID)
            .appendQueryParameter("sportType", sportType.toString())
            .appendQueryParameter("fileType", "4")
            .build()
            .toString()
        // A throwaway GenericPlatformService is built only to reuse its Coros request builder; the
        // request is a POST with an empty body.
        val downloadListRequest = GenericPlatformService(repository, ExternalPlatform.Coros, http, diagnostics)
            .corosRequestBuilder(downloadListUrl, token)
            .post(ByteArray(0).toRequestBody(null))
            .build()

        val downloadListBody = http.awaitString(downloadListRequest)
        val downloadListJson = JSONObject(downloadListBody)
        val result = downloadListJson.optString("result")
        // A blank result code is accepted; only a non-blank code other than 0000 fails, using the
        // server's message when present.
        if (result.isNotBlank() && result != "0000") {
            throw IllegalStateException(
                downloadListJson.optString("message")
                    .ifBlank { "高驰 FIT 下载地址返回异常：$result" }
            )
        }

        val fileUrl = downloadListJson.optJSONObject("data")
            ?.optString("fileUrl")
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("高驰没有返回可下载的 FIT 文件地址。")

        val downloadRequest = Request.Builder()
            .url(fileUrl)
            .header("Accept", "application/octet-stream,*/*")
            .header("Referer", "https://t.coros.com/")
            .header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36")
            .build()
        val fileResult = http.awaitBytesWithMetadata(downloadRequest)
        val bytes = fileResult.bytes
        if (bytes.isEmpty()) {
            throw IllegalStateException("高驰 FIT 下载返回了空文件。")
        }
        // A response that is not FIT, such as an error page, fails with a whitespace-collapsed
        // preview of at most 400 characters as the message.
        if (!FitCoordinateTransform.looksLikeFit(bytes)) {
            throw IllegalStateException("${previewText(bytes)}")
        }
        // Uses the coordinate mode stored for this source. Errors from repairIfNeeded are rethrown
        // as IllegalStateException with the same message.
        val uploadBytes = runCatching {
            FitCoordinateTransform.repairIfNeeded(bytes, repository.state.value.corosCoordinateTransformMode)
        }.getOrElse { error ->
            throw IllegalStateException(error.message ?: "")
        }

        // File name order: Content-Disposition, then the last URL path segment without the query,
        // then the activity's stored upload name, then coros- plus the source ID.
        val fileName = fileNameFromContentDisposition(fileResult.contentDisposition)
            ?: fileUrl.substringBefore('?').substringAfterLast('/')
                .takeIf { it.endsWith("", ignoreCase = true) }
            ?: activity.uploadFileName?.takeIf { it.endsWith("", ignoreCase = true) }
            ?: "coros-${activity.sourceID}"
        val mediaType = fileResult.contentType ?: "application/octet-stream"
        return UploadFile(fileName, mediaType, "fit", uploadBytes)
    }

    /**
     * Same two steps as Coros. Here the lookup is a GET: the request builder gets the path without
     * the /service prefix, while signedIgpsport gets the full path. Success is code 0, with the
     * URL directly in data.
     */
    private suspend fun prepareIgpsportUploadFile(activity: ActivityRecord): UploadFile {
        val token = repository.state.value.igpsportStatus.accessToken
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("")
        val path = "/service/web-gateway/web-analyze/activity/getDownloadUrl/${activity.sourceID}"
        val downloadListRequest = with(GenericPlatformService(repository, ExternalPlatform.IGPSPORT, http, diagnostics)) {
            igpsportRequestBuilder(path.removePrefix("/service"), token).get().signedIgpsport("GET", path)
        }.build()

        val downloadListBody = http.awaitString(downloadListRequest)
        val downloadListJson = JSONObject(downloadListBody)
        val resultCode = downloadListJson.optInt("code", -1)
        // A missing code defaults to -1 and so counts as a failure.
        if (resultCode != 0) {
            throw IllegalStateException(
                downloadListJson.optString("message")
                    .ifBlank { "迹驰 FIT 下载地址返回异常：$resultCode" }
            )
        }

        val fileUrl = downloadListJson.optString("data")
            .takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("迹驰没有返回可下载的 FIT 文件地址。")

        val downloadRequest = Request.Builder()
            .url(fileUrl)
            .header("Accept", "application/octet-stream,*/*")
            .header("Referer", "https://app.igpsport.cn/")
            .header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36")
            .build()
        val fileResult = http.awaitBytesWithMetadata(downloadRequest)
        val bytes = fileResult.bytes
        if (bytes.isEmpty()) {
            throw IllegalStateException("迹驰 FIT 下载返回了空文件。")
        }
        if (!FitCoordinateTransform.looksLikeFit(bytes)) {
            throw IllegalStateException("${previewText(bytes)}")
        }
        val uploadBytes = runCatching {
            FitCoordinateTransform.repairIfNeeded(bytes, repository.state.value.igpsportCoordinateTransformMode)
        }.getOrElse { error ->
            throw IllegalStateException(error.message ?: "")
        }

        val fileName = fileNameFromContentDisposition(fileResult.contentDisposition)
            ?: fileUrl.substringBefore('?').substringAfterLast('/')
                .takeIf { it.endsWith("", ignoreCase = true) }
            ?: activity.uploadFileName?.takeIf { it.endsWith("", ignoreCase = true) }
            ?: "igpsport-${activity.sourceID}"
        val mediaType = fileResult.contentType ?: "application/octet-stream"
        return UploadFile(fileName, mediaType, "fit", uploadBytes)
    }

    // Downloads the Magene China FIT file through the app route, falling back to the web route.
    private suspend fun prepareOnelapUploadFile(activity: ActivityRecord): UploadFile {
        // The first block tries the app route with stored credentials; the second tries the web
        // route. Both blocks log their outcome and rethrow errors other than cancellation.
        return onelapDownloadWithFallback(
            {
                diagnostics.record("magene_china.download_started", mapOf("route" to "app"))
                try {
                    val credentials = repository.loadCredentials(ExternalPlatform.MageneChina)
                        ?: error("")
                    // A new OnelapAppDownload is built for each call, sharing the client and
                    // logger.
                    val download = OnelapAppDownload(http, diagnostics).download(activity.sourceID, credentials)
                    if (!FitCoordinateTransform.looksLikeFit(download.bytes)) {
                        error("")
                    }
                    // repairMageneIfNeeded is used for this source. Unlike the web route, its
                    // failures are not rewrapped here but go to the catch below.
                    val repairedBytes = FitCoordinateTransform.repairMageneIfNeeded(
                        download.bytes,
                        repository.state.value.onelapCoordinateTransformMode,
                    )
                    diagnostics.record("magene_china.download_succeeded", mapOf("route" to "app"))
                    UploadFile(
                        download.name,
                        download.contentType ?: "application/octet-stream",
                        "fit",
                        repairedBytes,
                    )
                } catch (error: Exception) {
                    // Cancellation passes through untouched. Other failures are logged by class
                    // name only and rethrown to onelapDownloadWithFallback.
                    if (error is CancellationException) throw error
                    diagnostics.record(
                        "magene_china.download_failed",
                        mapOf("error_class" to error.javaClass.simpleName),
                    )
                    throw error
                }
            },
            {
                diagnostics.record(
                    "magene_china.download_fallback_started",
                    mapOf("from" to "app", "" to "web"),
                )
                try {
                    val uploadFile = prepareOnelapWebUploadFile(activity)
                    diagnostics.record("magene_china.download_fallback_succeeded", mapOf("route" to "web"))
                    uploadFile
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    diagnostics.record(
                        "magene_china.download_fallback_failed",
                        mapOf("route" to "web", "error_class" to error.javaClass.simpleName),
                    )
                    throw error
                }
            },
        )
    }

    private suspend fun prepareOnelapWebUploadFile(activity: ActivityRecord): UploadFile {
        // Gets a fresh web token, finds a file key from the record detail or falls back to the
        // activity's stored upload name, then downloads the FIT content addressed by that key.
        val token = GenericPlatformService(
            repository,
            ExternalPlatform.MageneChina,
            http,
            diagnostics,
        ).freshOnelapWebToken()
        val resolvedKey = fetchOnelapWebDownloadKey(activity.sourceID, token)
            ?: activity.uploadFileName
                ?.takeIf { it.isNotBlank() }
                ?: error("\u8fd9\u6761\u8fc8\u91d1\u6d3b\u52a8\u6ca1\u6709\u53ef\u4e0b\u8f7d\u7684 FIT \u6587\u4ef6\u6807\u8bc6\u3002")
        // The key is Base64-encoded and then URL-encoded, because Base64 output can contain / and
        // +. A key whose Base64 is ab/c= becomes ab%2Fc%3D, so it stays a single path segment.
        val base64Key = Base64.getEncoder().encodeToString(resolvedKey.toByteArray(Charsets.UTF_8))
        val encodedKey = Uri.encode(base64Key)
        val request = Request.Builder()
            .url("https://otm.onelap.cn/api/otm/ride_record/analysis/fit_content/$encodedKey")
            .header("Accept", "application/json, text/plain, */*")
            .header("Authorization", token)
            .header("Referer", "https://otm.onelap.cn/recordPage/details?id=${activity.sourceID}")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36",
            )
            .build()
        // The same empty, non-FIT and repair checks as the other sources, with failures raised
        // through error().
        val download = http.awaitBytesWithMetadata(request)
        if (download.bytes.isEmpty()) error("\u8fc8\u91d1 FIT \u4e0b\u8f7d\u8fd4\u56de\u4e86\u7a7a\u6587\u4ef6\u3002")
        if (!FitCoordinateTransform.looksLikeFit(download.bytes)) {
            error("${previewText(download.bytes)}")
        }
        val repairedBytes = runCatching {
            FitCoordinateTransform.repairMageneIfNeeded(
                download.bytes,
                repository.state.value.onelapCoordinateTransformMode,
            )
        }.getOrElse {
            error("${it.message ?: ""}")
        }
        // The name comes from Content-Disposition, then the last segment of the resolved key, then
        // magene- plus the source ID.
        val fileName = fileNameFromContentDisposition(download.contentDisposition)
            ?: resolvedKey.substringAfterLast('/').takeIf { it.endsWith("", ignoreCase = true) }
            ?: "magene-${activity.sourceID}"
        return UploadFile(
            fileName,
            download.contentType ?: "application/octet-stream",
            "fit",
            repairedBytes,
        )
    }

  // Tries each endpoint in turn; if none yields a key, the last failure is rethrown.
  private suspend fun fetchOnelapWebDownloadKey(recordID: String, token: String): String? {
    var lastError: Throwable? = null
    // The record ID is URL-encoded in both candidate paths. A successful response with a blank key
    // moves on to the next path without recording an error.
    for (candidatePath in listOf("analysis/${Uri.encode(recordID)}", "analysis/fit/${Uri.encode(recordID)}")) {
      val result = runCatching {
        fetchOnelapWebDownloadKeyFrom(candidatePath, recordID, token)
      }
      result.exceptionOrNull()?.let { lastError = it }
      val key = result.getOrNull()
      if (!key.isNullOrBlank()) {
        return key
      }
    }
    // lastError holds the last failure seen, even if a later path returned only a blank key. If no
    // path failed, the result is null and the caller falls back to uploadFileName.
    lastError?.let { throw it }
    return null
  }

  private suspend fun fetchOnelapWebDownloadKeyFrom(
    candidatePath: String,
    recordID: String,
    token: String
  ): String? {
    val request = Request.Builder()
      .url("https://otm.onelap.cn/api/otm/ride_record/$candidatePath")
      .header("Accept", "application/json, text/plain, */*")
      .header("Authorization", token)
      .header("Origin", "https://otm.onelap.cn")
      .header("Referer", "https://otm.onelap.cn/recordPage/details?id=$recordID")
      .header(
        "User-Agent",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36"
      )
      .build()

    val body = http.awaitString(request)
    val root = JSONObject(body)
    // The code may arrive as a number or a numeric string. Anything else, or any value other than
    // 200, throws with error, then message, then a default text.
    val code = when (val rawCode = root.opt("code")) {
      is Number -> rawCode.toInt()
      is String -> rawCode.toIntOrNull()
      else -> null
    }
    if (code != 200) {
      throw IllegalStateException(
        firstNonBlank(
          root.optNullableString("error"),
          root.optNullableString("message"),
          "迈金中国网页活动详情返回异常。"
        )
      )
    }
    return extractOnelapDownloadKey(root)
  }

  /**
   * Looks for a record under data.ridingRecord, data.record and data.detail, then data itself,
   * then the same names at the root. Key fields are then tried in the listed order: record fields
   * first, then data as a plain string, then root fields.
   */
  private fun extractOnelapDownloadKey(root: JSONObject): String? {
    val data = root.optJSONObject("data")
    val record = data?.optJSONObject("ridingRecord")
      ?: data?.optJSONObject("record")
      ?: data?.optJSONObject("detail")
      ?: data
      ?: root.optJSONObject("ridingRecord")
      ?: root.optJSONObject("record")
      ?: root.optJSONObject("detail")

    val dataString = (root.opt("data") as? String)?.takeIf { it.isNotBlank() }
    return firstNonBlank(
      record?.optNullableString(""),
      record?.optNullableString("fileKey"),
      record?.optNullableString("fileName"),
      record?.optNullableString("filename"),
      record?.optNullableString("file_name"),
      record?.optNullableString("url"),
      record?.optNullableString("name"),
      record?.optNullableString("fileAddr"),
      dataString,
      root.optNullableString(""),
      root.optNullableString("fileKey"),
      root.optNullableString("fileName"),
      root.optNullableString("filename"),
      root.optNullableString("file_name"),
      root.optNullableString("url"),
      root.optNullableString("name"),
      root.optNullableString("fileAddr")
    )
  }

  /**
   * Tries the extended filename* form first, then a quoted filename, then a bare one. The captured
   * text is percent-decoded and blank results are skipped, so attachment; filename="ride.fit"
   * yields ride.fit.
   */
  private fun fileNameFromContentDisposition(contentDisposition: String?): String? {
    val value = contentDisposition?.takeIf { it.isNotBlank() } ?: return null
    return listOf(
      Regex("filename\\*=utf-8''([^;]+)", RegexOption.IGNORE_CASE),
      Regex("filename=\"([^\"]+)\"", RegexOption.IGNORE_CASE),
      Regex("filename=([^;]+)", RegexOption.IGNORE_CASE)
    ).firstNotNullOfOrNull { pattern ->
      pattern.find(value)?.groupValues?.getOrNull(1)?.let(Uri::decode)?.takeIf { it.isNotBlank() }
    }
  }

    /**
     * Downloads an archive: the China platform uses the stored web session, International uses the
     * injected downloader. The preferred file is extracted, and the coordinate mode is applied
     * only when that file is FIT; other data types pass through unchanged.
     */
    private suspend fun prepareGarminUploadFile(activity: ActivityRecord): UploadFile {
        val platformName = activity.source.displayName(ResolvedAppLanguage.ZhHans)
        val downloadedArchive = when (activity.source) {
            ExternalPlatform.GarminChina -> downloadGarminChinaActivityArchive(activity)
            ExternalPlatform.GarminInternational -> garminInternationalArchiveDownloader(activity.sourceID)
            else -> error("Unsupported Garmin platform: ${activity.source.raw}")
        }
        if (downloadedArchive.isEmpty()) {
            throw IllegalStateException("$platformName FIT 下载返回了空文件。")
        }
        // A failed extraction and a null result both end in an IllegalStateException carrying the
        // platform name.
        val upload = runCatching {
            GarminZipUploadFileExtractor.extractPreferred(downloadedArchive)
        }.getOrNull() ?: throw IllegalStateException("$platformName")
        // Each Garmin source has its own coordinate setting. The else branch cannot be reached,
        // because the download step above already throws for other sources.
        val coordinateTransformMode = when (activity.source) {
            ExternalPlatform.GarminChina -> repository.state.value.garminCoordinateTransformMode
            ExternalPlatform.GarminInternational -> repository.state.value.garminInternationalCoordinateTransformMode
            else -> GPSCoordinateTransformMode.NeverConvert
        }
        val preparedBytes = if (upload.dataType != "fit") {
            upload.bytes
        } else {
            try {
                FitCoordinateTransform.repairIfNeeded(upload.bytes, coordinateTransformMode)
            } catch (error: Throwable) {
                throw IllegalStateException("${error.message ?: ""}")
            }
        }
        // A blank extracted name becomes garmin-, the source ID, a dot and the data type, e.g.
        // garmin-123.fit.
        val usableFileName = upload.fileName.takeIf { it.isNotBlank() }
            ?: "garmin-${activity.sourceID}.${upload.dataType}"
        return UploadFile(
            fileName = usableFileName,
            mimeType = upload.mimeType,
            dataType = upload.dataType,
            bytes = preparedBytes,
        )
    }

    /**
     * Reads the stored Garmin status: accessToken is sent as the Cookie header and refreshToken as
     * the CSRF token. A missing CSRF token is scraped from the service page and saved back, so
     * later downloads skip the scrape.
     */
    private suspend fun downloadGarminChinaActivityArchive(activity: ActivityRecord): ByteArray {
        val config = checkNotNull(activity.source.garminChinaConfigOrNull())
        val status = repository.state.value.garminStatus
        val platformName = activity.source.displayName(ResolvedAppLanguage.ZhHans)
        val cookieHeader = status.accessToken.takeUnless(String?::isNullOrBlank)
            ?: throw IllegalStateException("$platformName")
        val csrfToken = status.refreshToken.takeUnless(String?::isNullOrBlank)
            ?: resolveGarminCsrfTokenForUpload(cookieHeader = cookieHeader, config = config)
            ?: throw IllegalStateException("$platformName")
        // The token is written back only when it was scraped; it is unchanged when it was read
        // from status.
        if (csrfToken != status.refreshToken) {
            repository.setStatus(activity.source, status.copy(refreshToken = csrfToken))
        }
        val request = Request.Builder()
            .url("${config.connectBaseUrl}/gc-api/download-service/files/activity/${activity.sourceID}")
            .header("Accept", "*/*")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; VaBridge) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36")
            .header("Accept-Language", config.acceptLanguage)
            .header("Referer", "${config.connectBaseUrl}/modern/activity/${activity.sourceID}")
            .header("Sec-Fetch-Site", "same-origin")
            .header("Cookie", cookieHeader)
            .apply {
                // garminCsrfHeaders supplies the header name and value pairs, and each one is
                // added to the request.
                garminCsrfHeaders(csrfToken).forEach { (name, value) -> header(name, value) }
            }
            .build()
        // Checked for emptiness here and again by prepareGarminUploadFile, which also covers the
        // International downloader.
        val archiveBytes = http.awaitBytes(request)
        if (archiveBytes.isEmpty()) {
            throw IllegalStateException("$platformName FIT 下载返回了空文件。")
        }
        return archiveBytes
    }

    private suspend fun submitUpload(
        activity: ActivityRecord,
        file: UploadFile,
        targetAccountID: String?,
        onReceiptReceived: (SyncResultItem) -> Unit,
    ): SyncResultItem {
        // The multipart body is built once and reused if the request is retried after a token
        // refresh. external_id comes from externalUploadID, from source and sourceID.
        val request = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("data_type", file.dataType)
            .addFormDataPart("name", activity.title)
            .addFormDataPart("external_id", externalUploadID(activity))
            .addFormDataPart(
                "file",
                file.fileName,
                file.bytes.toRequestBody(file.mimeType.toMediaType()),
            )
            .build()
        // Set once the request is about to go out, so a later failure may still have reached Strava.
        var uploadRequestWasSent = false
        // If isUncertainStravaSubmission judges, from the sent flag and the error, that the
        // request may have reached Strava, a Submitted item without an upload ID is returned and
        // the message warns against uploading again blindly. Otherwise the error goes on to
        // upload, which records Failed.
        val submitted = try {
            parseUploadStatus(
                awaitStravaUploadApiString("upload_submit") { accessToken ->
                    requireUploadAccount(targetAccountID)
                    // Set only after the account check passes, so an account switch found in the
                    // builder counts as not sent.
                    uploadRequestWasSent = true
                    Request.Builder()
                        .url("https://www.strava.com/api/v3/uploads")
                        .header("Authorization", "Bearer $accessToken")
                        .post(request)
                        .build()
                },
            )
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (!isUncertainStravaSubmission(uploadRequestWasSent, error)) throw error
            return SyncResultItem(
                activity = activity,
                status = SyncStatus.Submitted,
                message = "上传结果尚未确认，请先到 Strava 检查是否已生成活动，勿直接重复上传。",
                targetAccountID = targetAccountID,
            ).also { result -> onReceiptReceived(result) }
        }
        val receipt = SyncResultItem(
            activity = activity,
            status = SyncStatus.Submitted,
            message = "Strava 正在处理你的活动，请稍候。",
            uploadID = submitted.id,
            targetAccountID = targetAccountID,
        )
        // The receipt goes out before polling, which can take several seconds. The final result
        // reuses the receipt's id, so both describe one entry.
        onReceiptReceived(receipt)
        return resolveUpload(activity, submitted, targetAccountID)
            .let { result -> result.copy(id = receipt.id, targetAccountID = targetAccountID) }
    }

    /**
     * A FIT import asks for quota for exactly one activity and fails with the backend's message
     * when it is denied.
     */
    override suspend fun authorizeImportedFIT() {
        val authorization = authorizeSync(activityCount = 1)
        check(authorization.allowed) { authorization.message }
    }

    /**
     * Unlike submitUpload, there is no account pinning and no handling for uncertain submissions;
     * every error goes back to the importer.
     */
    override suspend fun submitImportedFIT(
        fileName: String,
        bytes: ByteArray,
        externalID: String,
    ): FitImportUploadResult {
        val body = importedFITMultipartBody(fileName, bytes, externalID)
        val submitted = parseUploadStatus(
            awaitStravaUploadApiString("fit_import_submit") { accessToken ->
                Request.Builder()
                    .url("https://www.strava.com/api/v3/uploads")
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()
            },
        )
        return FitImportUploadResult(
            uploadID = submitted.id,
            activityID = submitted.activityID,
            error = submitted.error,
        )
    }

    override suspend fun checkImportedFITUpload(uploadID: Long): FitImportUploadResult {
        // A non-positive ID is rejected before any network call.
        if (uploadID <= 0) throw IllegalArgumentException("Invalid Strava upload ID.")
        val status = parseUploadStatus(
            awaitStravaUploadApiString("fit_import_status") { accessToken ->
                importedFITStatusRequest(uploadID, accessToken)
            },
        )
        return FitImportUploadResult(
            uploadID = status.id ?: uploadID,
            activityID = status.activityID,
            error = status.error,
        )
    }

    override suspend fun reportImportedFITSuccess() {
        // Checks the session first so a missing one throws, whereas reportSyncSuccess by itself
        // would only log it and return.
        val authorization = repository.state.value.stravaAuthState.backendSessionToken.orEmpty()
        if (authorization.isBlank()) throw IllegalStateException("Strava 授权状态不可用，请重新连接 Strava。")
        reportSyncSuccess(successfulActivityCount = 1)
    }

    /**
     * Any request failure or non-2xx status yields null, and the caller then fails with the
     * platform name.
     */
    private suspend fun resolveGarminCsrfTokenForUpload(
        cookieHeader: String,
        config: GarminPlatformConfig,
    ): String? {
        val response = runCatching {
            val request = Request.Builder()
                .url(config.serviceUrl)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14; VaBridge) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36",
                )
                .header(
                    "Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
                )
                .header("Accept-Language", config.acceptLanguage)
                .header("Referer", config.serviceUrl)
                .header("Cookie", cookieHeader)
                .build()
            http.awaitGarminResponse(request, emptyList())
        }.getOrNull() ?: return null
        return if (response.statusCode in 200..299) {
            extractGarminCsrfTokenForUpload(response.body)
        } else {
            null
        }
    }

    /**
     * Matches a csrf-token meta tag with its attributes in either order; <meta name="csrf-token"
     * content="abc"> yields abc.
     */
    private fun extractGarminCsrfTokenForUpload(html: String): String? {
        val patterns = listOf(
            Regex("""<meta[^>]+name=["']csrf-token["'][^>]+content=["']([^"']+)["']""", RegexOption.IGNORE_CASE),
            Regex("""<meta[^>]+content=["']([^"']+)["'][^>]+name=["']csrf-token["']""", RegexOption.IGNORE_CASE)
        )
        return patterns.firstNotNullOfOrNull { pattern -> pattern.find(html)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } }
    }

    /**
     * A when expression without else must list every ExternalPlatform value, so a new platform
     * cannot compile until it gets its own prefix here.
     */
    private fun externalUploadID(activity: ActivityRecord): String = when (activity.source) {
        ExternalPlatform.GarminChina -> checkNotNull(activity.source.garminChinaConfigOrNull()).uploadSourceKey + "-" + activity.sourceID
        ExternalPlatform.GarminInternational -> GarminInternationalConfig.uploadSourceKey + "-" + activity.sourceID
        ExternalPlatform.MageneChina -> "onelap-cn-" + activity.sourceID
        ExternalPlatform.Coros -> "coros-cn-" + activity.sourceID
        ExternalPlatform.IGPSPORT -> "igpsport-" + activity.sourceID
        ExternalPlatform.Strava -> "strava-" + activity.sourceID
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed; (null, "  ", " x ") gives
     * x.
     */
    private fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }?.trim()

    /**
     * Collapses whitespace runs to single spaces and keeps at most 400 characters, for use in
     * error messages.
     */
    private fun previewText(bytes: ByteArray): String {
        val text = bytes.toString(Charsets.UTF_8).replace(Regex("""\s+"""), " ").take(400)
        return text.ifBlank { "<empty>" }
    }

    // Polls the upload status up to six times before reporting it as still processing.
    private suspend fun resolveUpload(
        activity: ActivityRecord,
        initial: UploadStatus,
        targetAccountID: String?
    ): SyncResultItem {
        // Each round first checks whether the current status is final, so a status that is already
        // final at submission returns without waiting.
        var current = initial
        // pollCount starts at 0. Six rounds make up to six requests 1200 ms apart, about 7.2
        // seconds in all, before the upload is reported as still processing.
        repeat(6) { pollCount ->
            uploadResult(activity, current, targetAccountID)?.let {
                diagnostics.record(
                    "strava.upload_poll_completed",
                    mapOf(
                        "poll_count" to pollCount,
                        "final_status" to it.status.name.lowercase()
                    )
                )
                return it.copy(uploadID = current.id ?: initial.id)
            }
            // Without an upload ID there is nothing to poll, so the item stays Submitted.
            val uploadId = current.id
            if (uploadId == null) {
                val fallback = SyncResultItem(
                    activity = activity,
                    status = SyncStatus.Submitted,
                    message = current.status ?: "已提交到 Strava，等待处理。"
                )
                diagnostics.record(
                    "strava.upload_poll_completed",
                    mapOf(
                        "poll_count" to pollCount,
                        "final_status" to "submitted_without_poll_id"
                    )
                )
                return fallback
            }
            delay(1200)
            val raw = try {
                val body = awaitStravaUploadApiString("upload_poll") { accessToken ->
                    requireUploadAccount(targetAccountID)
                    Request.Builder()
                        .url("https://www.strava.com/api/v3/uploads/$uploadId")
                        .header("Authorization", "Bearer $accessToken")
                        .build()
                }
                parseUploadStatus(body)
            } catch (error: Exception) {
                // A failed poll stops polling and returns Submitted with the upload ID, so
                // checkUpload can resume later; a 429 sets rateLimited.
                if (error is CancellationException) throw error
                return SyncResultItem(
                    activity = activity,
                    status = SyncStatus.Submitted,
                    message = "文件已提交，上传状态暂时无法确认：${error.message}",
                    uploadID = uploadId,
                    rateLimited = (error as? HttpStatusException)?.statusCode == 429
                )
            }
            // Keeps the last known ID when a poll response leaves it out.
            current = raw.copy(id = raw.id ?: uploadId)
        }
        // Inspects the sixth poll's response, which the loop fetched but never checked.
        uploadResult(activity, current, targetAccountID)?.let {
            return it.copy(uploadID = current.id ?: initial.id)
        }
        val fallback = SyncResultItem(
            activity = activity,
            status = SyncStatus.Submitted,
            message = current.status ?: "已提交到 Strava，等待处理。",
            uploadID = current.id ?: initial.id
        )
        diagnostics.record(
            "strava.upload_poll_completed",
            mapOf(
                "poll_count" to 6,
                "final_status" to "still_processing"
            )
        )
        return fallback
    }

    /**
     * Returns null while Strava is still processing. A non-blank error that contains duplicate or
     * already becomes Skipped, and any other error becomes Failed. An activity ID means the
     * activity was created, which triggers the sport type update.
     */
    private suspend fun uploadResult(activity: ActivityRecord, status: UploadStatus, targetAccountID: String?): SyncResultItem? {
        val error = status.error?.takeIf { it.isNotBlank() }
        if (error != null) {
            val duplicate = error.contains("duplicate", ignoreCase = true) || error.contains("already", ignoreCase = true)
            diagnostics.record(
                "strava.upload_terminal_result",
                mapOf(
                    "result" to if (duplicate) "duplicate" else "failed",
                    "failure_category" to if (duplicate) "duplicate" else "remote_processing"
                )
            )
            return SyncResultItem(
                activity = activity,
                status = if (duplicate) SyncStatus.Skipped else SyncStatus.Failed,
                message = if (duplicate) "这个活动已存在于 Strava，已跳过。" else "上传到 Strava 失败：$error"
            )
        }
        status.activityID?.let { activityID ->
            diagnostics.record("strava.upload_terminal_result", mapOf("result" to "activity_created"))
            return applyUploadedActivitySportTypeIfNeeded(activity, activityID, targetAccountID)
                .copy(activityID = status.activityID)
        }
        return null
    }

    /**
     * Sets sport_type on the created activity when the local type maps to a Strava name. The
     * result is Completed either way; a failed update adds its message and flags rateLimited on
     * 429.
     */
    private suspend fun applyUploadedActivitySportTypeIfNeeded(
        activity: ActivityRecord,
        activityID: Long,
        targetAccountID: String?
    ): SyncResultItem =
        stravaSportType(activity.type)
            ?.let { sportType ->
                runCatching {
                    val body = JSONObject().put("sport_type", sportType).toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaType())
                    awaitStravaUploadApiString(operation = "sport_type_update") { token ->
                        requireUploadAccount(targetAccountID)
                        Request.Builder()
                            .url("https://www.strava.com/api/v3/activities/$activityID")
                            .header("Authorization", "Bearer $token")
                            .header("Content-Type", "application/json")
                            .put(body)
                            .build()
                    }
                    SyncResultItem(activity = activity, status = SyncStatus.Completed, message = "活动已上传到 Strava。")
                }.getOrElse { error ->
                    if (error is CancellationException) {
                        throw error
                    }
                    // The upload itself succeeded; only the sport type update failed.
                    SyncResultItem(
                        activity = activity,
                        status = SyncStatus.Completed,
                        message = "活动已上传到 Strava，但自动设置 Strava 活动类型失败：${error.message.orEmpty()}",
                        rateLimited = error is HttpStatusException && error.statusCode == 429
                    )
                }
            }
            ?: SyncResultItem(activity = activity, status = SyncStatus.Completed, message = "活动已上传到 Strava。")

    /**
     * Workout and Other return null, so no update is sent and the activity keeps the type Strava
     * assigned.
     */
    private fun stravaSportType(type: ActivityType): String? =
        when (type) {
            ActivityType.Ride -> "Ride"
            ActivityType.Run -> "Run"
            ActivityType.Walk -> "Walk"
            ActivityType.Hike -> "Hike"
            ActivityType.Swim -> "Swim"
            ActivityType.Workout, ActivityType.Other -> null
        }

    /**
     * Strava's upload ID may be numeric or given as id_str, so decodeStravaID receives both.
     */
    private fun parseUploadStatus(raw: String): UploadStatus {
        val json = JSONObject(raw)
        return UploadStatus(
            decodeStravaID(json.opt("id"), json.opt("id_str")),
            json.optNullableString("status"),
            json.optNullableString("error"),
            decodeStravaID(json.opt("activity_id"))
        )
    }

    /**
     * Missing keys, JSON null, blank strings and the literal text null, in any case, all count as
     * absent; values that are returned are trimmed.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }

    /**
     * Returns the first key that holds a usable string, in the order given.
     */
    private fun JSONObject.optNonBlankString(vararg keys: String): String? {
        keys.forEach { key ->
            optNullableString(key)?.let { return it }
        }
        return null
    }

    /**
     * A key holding JSON null counts as absent.
     */
    private fun JSONObject.hasAny(vararg keys: String): Boolean =
        keys.any { key -> has(key) && !isNull(key) }

    /**
     * Returns the first key holding a non-negative integer, as a number or numeric text; for
     * {"a":-1,"b":"7"} with keys a and b it gives 7.
     */
    private fun JSONObject.optOptionalInt(vararg keys: String): Int? {
        keys.forEach { key ->
            if (!has(key) || isNull(key)) {
                return@forEach
            }
            val value = when (val raw = opt(key)) {
                is Number -> raw.toInt()
                is String -> raw.trim().toIntOrNull()
                else -> null
            }
            if (value != null && value >= 0) {
                return value
            }
        }
        return null
    }

    /**
     * Matching ignores case; unknown or null types map to Other.
     */
    private fun activityType(rawType: String?): ActivityType =
        when (rawType?.lowercase()) {
            "run", "virtualrun" -> ActivityType.Run
            "walk" -> ActivityType.Walk
            "hike" -> ActivityType.Hike
            "swim" -> ActivityType.Swim
            "ride", "virtualride", "gravelride", "mountainbikeride", "ebikeride" -> ActivityType.Ride
            "workout", "weighttraining", "yoga" -> ActivityType.Workout
            else -> ActivityType.Other
        }

    // Accepts either an ISO-8601 instant or a plain epoch-seconds number.
    private fun parseEpochSeconds(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // Text that fails Instant.parse, such as "1700000000", is read as that many epoch seconds;
        // anything else yields null.
        return runCatching { Instant.parse(value).epochSecond }
            .recoverCatching { value.toLong() }
            .getOrNull()
    }

    /**
     * Joins first and last name with a space when either exists, otherwise uses username,
     * otherwise returns null.
     */
    private fun formattedAthleteName(athlete: JSONObject): String? {
        val first = athlete.optString("firstname").takeIf { it.isNotBlank() }
        val last = athlete.optString("lastname").takeIf { it.isNotBlank() }
        return listOfNotNull(first, last).joinToString(" ").takeIf { it.isNotBlank() }
            ?: athlete.optString("username").takeIf { it.isNotBlank() }
    }

    /**
     * A nullable field means the backend left it out, and persistTokenPayload then keeps the
     * stored value.
     */
    private data class StravaTokenPayload(
        val accessToken: String,
        val athleteID: String?,
        val refreshToken: String?,
        val expiresAtEpochSeconds: Long,
        val accountDisplayName: String?,
        val backendSessionToken: String?,
        val connectionState: StravaConnectionState,
    )

    /**
     * As a data class holding a ByteArray, its generated equals compares the arrays by reference,
     * not by content.
     */
    private data class UploadFile(
        val fileName: String,
        val mimeType: String,
        val dataType: String,
        val bytes: ByteArray,
    )

    /**
     * A non-null error and a non-null activityID are the two final signals that uploadResult
     * checks.
     */
    private data class UploadStatus(
        val id: Long?,
        val status: String?,
        val error: String?,
        val activityID: Long?,
    )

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
        /**
         * Joined with commas into the authorize URL's scope parameter.
         */
        val SCOPES: List<String> = listOf(
            "read",
            "activity:read_all",
            "activity:write",
            "profile:read_all",
        )
        const val COROS_ACCEPT_LANGUAGE = ""

        /**
         * Joins base and path with exactly one slash, so api/x and /api/x both give
         * BACKEND_BASE_URL/api/x.
         */
        fun backendUrl(path: String): String =
            BACKEND_BASE_URL
                .trimEnd('/')
                .plus("/")
                .plus(path.trimStart('/'))
    }
}
