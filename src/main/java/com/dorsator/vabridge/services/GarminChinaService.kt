/*
 * Connects the app to the Garmin China web service with a cookie header and CSRF token captured
 * from a web login, keeps that session in the repository, and pages through the user's activity
 * list. Session state lives in the repository's Garmin status: accessToken holds the cookie header
 * and refreshToken holds the CSRF token, and the code rereads it through currentStatus instead of
 * caching it. saveGarminWebSession moves the status to Verifying and then to Available or a
 * failure state. verifyStoredCredentials replays the stored session through it, and
 * fetchActivities restores the session when needed before paging. Requests are built by
 * authenticatedGet, sent by awaitGarminChinaResponse and logged by recordHttpResult, and a missing
 * or stale token is reloaded from the service page by resolveCsrfToken.
 */
package com.dorsator.vabridge.services

import android.net.Uri
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ActivityType
import com.dorsator.vabridge.core.ConnectionStatus
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GarminPlatformConfig
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.core.garminChinaConfigOrNull
import com.dorsator.vabridge.core.garminCsrfHeaders
import com.dorsator.vabridge.core.isGarminAuthenticationFailure
import com.dorsator.vabridge.core.shouldAcceptGarminWebSession
import com.dorsator.vabridge.core.shouldRetryGarminRequestWithRefreshedCsrf
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import com.dorsator.vabridge.diagnostics.NoOpDiagnosticLogger
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements GarminWebSessionService for the China platform. The only state it holds is the
 * constructor dependencies and config; all session data is read from and written to the
 * repository, so several instances share one session.
 */
class GarminChinaService(
    private val repository: AppRepository,
    private val http: OkHttpClient,
    private val diagnostics: DiagnosticLogger = NoOpDiagnosticLogger,
) : GarminWebSessionService {
    /**
     * Resolved once at construction. checkNotNull throws IllegalStateException there if the
     * platform has no China config, so a missing config fails when the service is created rather
     * than on the first request.
     */
    private val config: GarminPlatformConfig = checkNotNull(ExternalPlatform.GarminChina.garminChinaConfigOrNull())

    override suspend fun verifyStoredCredentials(markGarminWebSessionFailureUnavailable: Boolean): Boolean {
        val status = currentStatus()
        // A blank stored cookie header counts the same as none. With no cookie there is nothing to
        // replay, so the method never reaches saveGarminWebSession.
        val storedCookieHeader = status.accessToken
            ?.takeIf { it.isNotBlank() }
        diagnostics.record(
            "garmin_china.session_restore_started",
            mapOf(
                "saved_session_present" to (storedCookieHeader != null),
                "request_verifier_present" to !status.refreshToken.isNullOrBlank(),
                "mark_unavailable_on_failure" to markGarminWebSessionFailureUnavailable,
            ),
        )
        if (storedCookieHeader == null) {
            // When the flag is false, the stored status is left untouched and the method returns
            // false. The session then stays in whatever state it had.
            if (markGarminWebSessionFailureUnavailable) {
                repository.setStatus(
                    ExternalPlatform.GarminChina,
                    status.copy(
                        state = SessionState.Unavailable,
                        hasSavedCredentials = false,
                        message = "请先通过佳明中国网页登录。",
                        lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
                    ),
                )
            }
            diagnostics.record("garmin_china.session_restore_missing", emptyMap())
            return false
        }
        // The stored CSRF token is passed as well, so resolveCsrfToken can skip fetching the
        // service page when a token is already saved. The stored account name serves as the hint
        // for the name fallback chain.
        return saveGarminWebSession(
            cookieHeader = storedCookieHeader,
            csrfToken = status.refreshToken,
            accountNameHint = status.accountName,
            markUnavailableOnFailure = markGarminWebSessionFailureUnavailable,
        )
    }

    override suspend fun fetchActivities(range: DateRangeSelection): List<ActivityRecord> {
        diagnostics.record(
            "garmin_china.activity_fetch_started",
            mapOf(
                "range_start" to range.startDate.toString(),
                "range_end" to range.endDate.toString(),
            ),
        )
        // Tries to restore the session only when it is not already Available. The status is then
        // read again, because verifyStoredCredentials writes a new status to the repository.
        if (currentStatus().state != SessionState.Available) {
            verifyStoredCredentials()
        }
        val status = currentStatus()
        if (status.state != SessionState.Available) {
            diagnostics.record(
                "garmin_china.activity_fetch_skipped",
                mapOf("reason" to "session_unavailable"),
            )
            // An unusable session yields an empty list rather than an exception, so callers cannot
            // tell "no activities" from "not signed in" by the return value alone.
            return emptyList()
        }
        val cookieHeader = status.accessToken
            ?.takeIf { it.isNotBlank() }
            ?: run {
                diagnostics.record("garmin_china.activity_fetch_skipped", mapOf("reason" to "session_missing"))
                return emptyList()
            }

        // Every error from paging, including JSON parse errors and HTTP failures, becomes a
        // Result. The status is updated from it, and getOrThrow then rethrows the same error to
        // the caller.
        return runGarminChinaCatching {
            fetchActivityPages(range, cookieHeader, status.refreshToken)
        }.onSuccess { activities ->
            diagnostics.record(
                "garmin_china.activity_fetch_succeeded",
                mapOf("activity_count" to activities.size),
            )
        }.onFailure { error ->
            val isAuthenticationFailure = error is GarminChinaAuthenticationException
            diagnostics.record(
                "garmin_china.activity_fetch_failed",
                mapOf(
                    "failure_type" to if (isAuthenticationFailure) "authentication" else "request_or_payload",
                    "error_class" to error.javaClass.simpleName,
                ),
            )
            // The new status is copied from the snapshot read before paging. Only an
            // authentication failure downgrades the state to Unavailable; other failures keep the
            // state and change only the message.
            repository.setStatus(
                ExternalPlatform.GarminChina,
                if (isAuthenticationFailure) {
                    status.copy(
                        state = SessionState.Unavailable,
                        message = error.message ?: "佳明中国登录已失效。",
                    )
                } else {
                    status.copy(message = error.message ?: "佳明中国活动读取失败。")
                },
            )
        }.getOrThrow()
    }

    override suspend fun saveGarminWebSession(
        cookieHeader: String,
        csrfToken: String?,
        confirmedByWebView: Boolean,
        accountNameHint: String?,
        markUnavailableOnFailure: Boolean,
    ): Boolean {
        // This snapshot is taken before the Verifying write below, so later copies from it bring
        // back the earlier state, cookie and token rather than the Verifying values.
        val status = currentStatus()
        val trimmedCookieHeader = cookieHeader.trim()
        diagnostics.record(
            "garmin_china.session_validation_started",
            mapOf(
                "web_session_present" to cookieHeader.isNotBlank(),
                "request_verifier_present" to !csrfToken.isNullOrBlank(),
                "confirmed_by_webview" to confirmedByWebView,
            ),
        )
        // Shows Verifying and clears the message while the token lookup and the network checks
        // run.
        repository.setStatus(
            ExternalPlatform.GarminChina,
            status.copy(
                state = SessionState.Verifying,
                hasSavedCredentials = true,
                message = null,
            ),
        )

        // A non-blank csrfToken argument is used as is. Otherwise the service page is fetched with
        // the trimmed cookie header and the token is read from its HTML.
        val resolvedCsrfToken = resolveCsrfToken(trimmedCookieHeader, csrfToken)
        if (resolvedCsrfToken.isNullOrBlank()) {
            diagnostics.record(
                "garmin_china.session_validation_incomplete",
                mapOf("reason" to "request_verifier_missing"),
            )
            // Without a token the session is neither saved nor rejected. Unavailable softens to
            // Unknown, any other earlier state is restored, and the copy keeps the snapshot's old
            // cookie and token, so the new cookie header is not stored.
            repository.setStatus(
                ExternalPlatform.GarminChina,
                status.copy(
                    state = if (status.state == SessionState.Unavailable) SessionState.Unknown else status.state,
                    hasSavedCredentials = true,
                    accountName = status.accountName ?: accountNameHint,
                    message = "佳明中国网页会话还没有拿到 CSRF token，请等待页面加载完成后再保存。",
                    lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
                ),
            )
            return false
        }

        // Sessions not confirmed by the WebView are checked against the account API first.
        if (!shouldAcceptGarminWebSession(confirmedByWebView, trimmedCookieHeader, resolvedCsrfToken)) {
            // Validation performs the network checks. On success the cookie and token come from
            // the validation result, which may carry a token refreshed after a 403.
            return validateWebSession(trimmedCookieHeader, resolvedCsrfToken)
                .fold(
                    onSuccess = { result ->
                        val savedStatus = ConnectionStatus(
                            state = SessionState.Available,
                            hasSavedCredentials = true,
                            accountName = result.accountName,
                            message = "佳明中国当前可用，已完成一次网页登录。",
                            lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
                            accessToken = result.accessToken,
                            refreshToken = result.refreshToken,
                        )
                        repository.setStatus(ExternalPlatform.GarminChina, savedStatus)
                        diagnostics.record(
                            "garmin_china.session_validation_succeeded",
                            mapOf(
                                "validation_mode" to "account_api",
                                "result_state" to savedStatus.state.name,
                            ),
                        )
                        true
                    },
                    onFailure = { error ->
                        val savedStatus = garminChinaStatusAfterValidationFailure(
                            status = status.copy(refreshToken = currentStatus().refreshToken),
                            isAuthenticationFailure = error is GarminChinaAuthenticationException,
                            markGarminWebSessionFailureUnavailable = markUnavailableOnFailure,
                            accountNameHint = accountNameHint,
                            message = error.message,
                            lastChecked = Instant.now().epochSecond,
                        )
                        repository.setStatus(ExternalPlatform.GarminChina, savedStatus)
                        diagnostics.record(
                            "garmin_china.session_validation_failed",
                            mapOf(
                                "validation_mode" to "account_api",
                                "result_state" to savedStatus.state.name,
                            ),
                        )
                        false
                    },
                )
        }

        // Account lookup here is best effort: any failed request yields null and the next fallback
        // is tried. For example, with no readable profile, a blank hint and no saved name, the
        // result is "Garmin CN".
        val accountName = fetchAccountName(trimmedCookieHeader, resolvedCsrfToken)
            ?: accountNameHint?.takeIf { it.isNotBlank() }
            ?: status.accountName
            ?: "Garmin CN"
        // The session is accepted as given, so the trimmed cookie and the resolved token are saved
        // directly. This differs from the account API branch, where the values come from the
        // validation result.
        val savedStatus = ConnectionStatus(
            state = SessionState.Available,
            hasSavedCredentials = true,
            accountName = accountName,
            message = "佳明中国当前可用，已保存网页登录会话。",
            lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
            accessToken = trimmedCookieHeader,
            refreshToken = resolvedCsrfToken,
        )
        repository.setStatus(ExternalPlatform.GarminChina, savedStatus)
        diagnostics.record(
            "garmin_china.session_validation_succeeded",
            mapOf("validation_mode" to "webview"),
        )
        return true
    }

    /**
     * Wraps the login check so that network and parse errors arrive as a failed Result. A null
     * token becomes an empty string, which the request helper treats as missing.
     */
    private suspend fun validateWebSession(cookieHeader: String, csrfToken: String?): Result<GarminChinaLoginResult> =
        runGarminChinaCatching {
            validateWebSessionLogin(cookieHeader, csrfToken.orEmpty())
        }

    /**
     * Tries the profile endpoint first and then the current-user endpoint. The first response that
     * is 2xx JSON ends the loop and produces the result. A non-JSON or non-2xx response either
     * throws an authentication exception or is kept as lastFailure before the next endpoint is
     * tried.
     */
    private suspend fun validateWebSessionLogin(
        sessionCookie: String,
        csrfToken: String
    ): GarminChinaLoginResult {
        if (sessionCookie.isBlank()) {
            throw IllegalStateException("还没有捕获到佳明中国网页登录会话，请先完成登录。")
        }

        // Order matters: a profile success can fall back to the current-user and social lookups,
        // while a current-user success can fall back only to the social lookup.
        val requests = listOf(
            "current_user_profile" to config.connectBaseUrl + "/gc-api/userprofile-service/userprofile/userProfileBase",
            "current_user" to config.connectBaseUrl + "/modern/currentuser-service/user/info"
        )
        var lastFailure = "未发起校验请求。"
        // Carried across both requests, so a token refreshed on the first attempt is reused by the
        // second and returned in the result.
        var resolvedCsrfToken: String? = csrfToken
        var accountName: String? = null
        for ((label, url) in requests) {
            val result = requestGarminChinaWithCsrfRefresh(
                csrfToken = resolvedCsrfToken,
                request = { currentToken ->
                    awaitGarminChinaResponse(http, authenticatedGet(url, sessionCookie, currentToken, "*/*").build())
                },
                responseCode = { it.code },
                onMissingCsrfToken = { resolveCsrfToken(sessionCookie, null) },
                logStatus = { message ->
                    repository.setStatus(
                        ExternalPlatform.GarminChina,
                        currentStatus().copy(message = message)
                    )
                }
            )
            val code = result.response.code
            val contentType = result.response.contentType
            val body = result.response.body
            resolvedCsrfToken = result.csrfToken
            recordHttpResult(label, result.response)
            // A 2xx response that is not JSON is treated as a failure as well, since HTML pages
            // such as a login page can come back with a success code.
            if (code !in 200..299 || !contentType.contains("json", ignoreCase = true)) {
                val responseUrl = result.response.responseUrl
                val location = result.response.location
                // An authentication failure aborts the whole check at once, so the second endpoint
                // is not tried after a sign-in redirect or rejection.
                if (isGarminAuthenticationFailure(code, responseUrl, location, config.ssoBaseUrl)) {
                    throw GarminChinaAuthenticationException("佳明中国登录已失效，请重新网页登录。")
                }
                // Collapses runs of whitespace and keeps at most 160 characters, so the error
                // message stays short and fits on one line.
                val bodyPreview = body.replace(Regex("\\s+"), " ").take(160)
                lastFailure = buildString {
                    append("HTTP ")
                    append(code)
                    append(" · ")
                    append(contentType.ifBlank { "unknown content type" })
                    append(" · ")
                    append(bodyPreview)
                }
                continue
            }

            // A body that cannot be parsed gives null rather than an exception, and the name
            // parser then gets null and the name lookup falls back.
            val json = runCatching { JSONObject(body) }.getOrNull()
            val profileName = GarminChinaAccountProfile.parseReadableAccountName(json)
            if (label == "current_user_profile") {
                accountName = profileName
                    ?: fetchCurrentUserAndSocialAccountName(sessionCookie, resolvedCsrfToken, json)
                return GarminChinaLoginResult(
                    accessToken = sessionCookie,
                    refreshToken = resolvedCsrfToken?.takeIf { it.isNotBlank() },
                    accountName = accountName ?: "Garmin CN"
                )
            }

            accountName = profileName
                ?: fetchSocialAccountName(
                    cookieHeader = sessionCookie,
                    csrfToken = resolvedCsrfToken,
                    userProfileBase = null,
                    currentUser = json
                )

            return GarminChinaLoginResult(
                accessToken = sessionCookie,
                refreshToken = resolvedCsrfToken?.takeIf { it.isNotBlank() },
                accountName = accountName ?: "Garmin CN"
            )
        }
        // Reached only when both endpoints failed without an authentication signal. error() throws
        // IllegalStateException carrying the last HTTP summary, which runGarminChinaCatching turns
        // into a failed Result.
        error("佳明中国网页登录还没有形成可用会话：${lastFailure}")
    }

    /**
     * Name lookup chain: profile base, then current user, then social profile. The first readable
     * name wins. Each step costs one request, and a step runs only when the earlier ones gave no
     * name.
     */
    private suspend fun fetchAccountName(cookieHeader: String, csrfToken: String?): String? {
        val userProfileBase = fetchOptionalAccountProfile(
            operation = "current_user_profile",
            url = "${config.connectBaseUrl}/gc-api/userprofile-service/userprofile/userProfileBase",
            cookieHeader = cookieHeader,
            csrfToken = csrfToken,
        )
        GarminChinaAccountProfile.parseReadableAccountName(userProfileBase)?.let { return it }
        return fetchCurrentUserAndSocialAccountName(cookieHeader, csrfToken, userProfileBase)
    }

    private suspend fun fetchCurrentUserAndSocialAccountName(
        cookieHeader: String,
        csrfToken: String?,
        userProfileBase: JSONObject?,
    ): String? {
        val currentUser = fetchOptionalAccountProfile(
            operation = "current_user",
            url = "${config.connectBaseUrl}/modern/currentuser-service/user/info",
            cookieHeader = cookieHeader,
            csrfToken = csrfToken,
        )
        GarminChinaAccountProfile.parseReadableAccountName(currentUser)?.let { return it }
        return fetchSocialAccountName(cookieHeader, csrfToken, userProfileBase, currentUser)
    }

    private suspend fun fetchSocialAccountName(
        cookieHeader: String,
        csrfToken: String?,
        userProfileBase: JSONObject?,
        currentUser: JSONObject?,
    ): String? {
        // The social endpoint needs a display name taken from the earlier payloads. If neither
        // payload supplies one, no request is sent and the lookup returns null.
        val lookupDisplayName = GarminChinaAccountProfile.socialProfileLookupDisplayName(
            userProfileBase,
            currentUser,
        ) ?: return null
        // URI-encoded because the display name becomes a path segment and may hold spaces or
        // non-ASCII characters.
        val encodedDisplayName = Uri.encode(lookupDisplayName)
        val socialProfile = fetchOptionalAccountProfile(
            operation = "social_profile",
            url = "${config.connectBaseUrl}/gc-api/userprofile-service/socialProfile/$encodedDisplayName",
            cookieHeader = cookieHeader,
            csrfToken = csrfToken,
        )
        return GarminChinaAccountProfile.parseReadableAccountName(socialProfile)
    }

    private suspend fun fetchOptionalAccountProfile(
        operation: String,
        url: String,
        cookieHeader: String,
        csrfToken: String?,
    ): JSONObject? {
        // A thrown error, a non-2xx status, a non-JSON content type or an unparsable body all give
        // null. The HTTP result is recorded only when a response actually arrived.
        val response = runGarminChinaCatching {
            awaitGarminChinaResponse(
                http,
                authenticatedGet(url, cookieHeader, csrfToken, "*/*").build(),
            )
        }.getOrNull() ?: return null
        recordHttpResult(operation, response)
        if (response.code !in 200..299 || !response.contentType.contains("json", ignoreCase = true)) {
            return null
        }
        return runCatching { JSONObject(response.body) }.getOrNull()
    }

    private suspend fun fetchActivityPages(range: DateRangeSelection, cookieHeader: String, csrfToken: String?): List<ActivityRecord> {
        // Saves the token only when it was newly fetched and non-blank. A token that was passed in
        // unchanged causes no repository write.
        var resolvedCsrfToken = resolveCsrfToken(cookieHeader, csrfToken)
        if (resolvedCsrfToken != csrfToken && !resolvedCsrfToken.isNullOrBlank()) {
            repository.setStatus(
                ExternalPlatform.GarminChina,
                currentStatus().copy(refreshToken = resolvedCsrfToken),
            )
        }
        // Uses min and max so a reversed range still works. The end bound is midnight after the
        // later day in the device time zone and is exclusive. A one-day range therefore spans
        // 86,400 seconds on days without a DST change.
        val rangeStart = minOf(range.startDate, range.endDate).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val rangeEndExclusive = maxOf(range.startDate, range.endDate).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val pageSize = 100
        val activities = mutableListOf<ActivityRecord>()
        val pageProgress = ActivityPageProgress("garmin_china", diagnostics)
        // Offset into the activity list. It grows by pageSize after each page that does not stop
        // the loop.
        var start = 0
        while (true) {
            // Checks for cancellation before each page, so a cancelled coroutine stops between
            // requests instead of paging on.
            currentCoroutineContext().ensureActive()
            val url = Uri.parse("${config.connectBaseUrl}/gc-api/activitylist-service/activities/search/activities")
                .buildUpon()
                .appendQueryParameter("limit", pageSize.toString())
                .appendQueryParameter("start", start.toString())
                .build()
                .toString()
            var response = awaitGarminChinaResponse(
                http,
                authenticatedGet(url, cookieHeader, resolvedCsrfToken, "*/*").build(),
            )
            recordHttpResult("activity_list", response, mapOf("offset" to start, "page_size" to pageSize))
            // A 403 may mean a stale CSRF token: reload it from the service page and retry once.
            if (response.code == 403) {
                val refreshedCsrfToken = resolveCsrfToken(cookieHeader, null)
                if (shouldRetryGarminRequestWithRefreshedCsrf(
                        statusCode = response.code,
                        currentToken = resolvedCsrfToken,
                        refreshedToken = refreshedCsrfToken,
                    )
                ) {
                    resolvedCsrfToken = refreshedCsrfToken
                    // Stores the new token so later pages and later calls reuse it rather than
                    // hitting 403 again.
                    repository.setStatus(
                        ExternalPlatform.GarminChina,
                        currentStatus().copy(refreshToken = resolvedCsrfToken),
                    )
                    response = awaitGarminChinaResponse(
                        http,
                        authenticatedGet(url, cookieHeader, resolvedCsrfToken, "*/*").build(),
                    )
                    recordHttpResult("activity_list_csrf_retry", response, mapOf("offset" to start, "page_size" to pageSize))
                }
            }
            // After any retry, a non-2xx or non-JSON page ends the fetch with an exception.
            // Activities collected from earlier pages are discarded with it.
            if (response.code !in 200..299 || !response.contentType.contains("json", ignoreCase = true)) {
                if (isGarminAuthenticationFailure(response.code, response.responseUrl, response.location, config.ssoBaseUrl)) {
                    throw GarminChinaAuthenticationException("佳明中国登录已失效，请重新网页登录。")
                }
                throw IllegalStateException(
                    "佳明中国活动列表不可用：HTTP ${response.code} · ${response.contentType}",
                )
            }
            // Throws a JSONException if the body is not a JSON array.
            val array = JSONArray(response.body)
            // Records that fail mapping are dropped from the result and from the oldest-time check
            // below.
            val mappedActivities = (0 until array.length()).mapNotNull { mapActivity(array.optJSONObject(it)) }
            // Activities outside the range are left out of the result, but they still count toward
            // oldest, which is what lets paging stop once it passes the range.
            activities += mappedActivities.filter {
                it.startTimeEpochSeconds in rangeStart until rangeEndExclusive
            }
            // Raw activityId strings for every record on the page, including records that failed
            // mapping. A missing ID becomes an empty string, so the count matches recordCount.
            val pageIds = (0 until array.length()).map { array.optJSONObject(it)?.optString("activityId").orEmpty() }
            val oldest = mappedActivities.map { it.startTimeEpochSeconds }.minOrNull()
            // Stop once the page runs out or reaches activities older than the range.
            val stop = pageProgress.consume(
                records = pageIds,
                recordCount = array.length(),
                pageSize = pageSize,
                knownOlder = oldest != null && oldest < rangeStart,
            )
            if (stop) break
            start += pageSize
        }
        // distinctBy keeps the first occurrence of each sourceID, which removes duplicates when
        // offsets shift between pages. The result is sorted newest first.
        return activities.distinctBy { it.sourceID }.sortedByDescending { it.startTimeEpochSeconds }
    }

    /**
     * Returns null for any record without a positive activityId or a parseable start time, and the
     * caller then skips it.
     */
    private fun mapActivity(record: JSONObject?): ActivityRecord? {
        record ?: return null
        // optLong returns 0 when the field is missing or not numeric, so the positivity check
        // rejects both cases.
        val activityId = record.optLong("activityId").takeIf { it > 0 }?.toString() ?: return null
        val localStart = record.optString("startTimeLocal").ifBlank { null }
        val gmtStart = record.optString("startTimeGMT").ifBlank { null }
        val startTimeText = localStart ?: gmtStart ?: return null
        // Local start times are read as China time, GMT start times as UTC.
        val startTimeZone = if (localStart != null) ZoneId.of("Asia/Shanghai") else ZoneId.of("UTC")
        // The formatter needs exactly yyyy-MM-dd HH:mm:ss. Any other shape, such as fractional
        // seconds or a T separator, fails the parse and drops the record.
        val startTime = runCatching {
            LocalDateTime.parse(startTimeText, GARMIN_DATE_FORMATTER)
                .atZone(startTimeZone)
                .toEpochSecond()
        }.getOrNull() ?: return null
        val rawType = record.optJSONObject("activityType")?.optString("typeKey")?.takeIf { it.isNotBlank() }
        // id carries a garminChina- prefix so it stays distinct from other sources' IDs, while
        // sourceID keeps the bare number used for deduplication.
        return ActivityRecord(
            id = "garminChina-$activityId",
            sourceID = activityId,
            source = ExternalPlatform.GarminChina,
            title = record.optString("activityName").ifBlank { "Garmin Activity" },
            type = activityType(rawType),
            originalTypeName = rawType,
            startTimeEpochSeconds = startTime,
            distanceMeters = record.optDouble("distance", 0.0),
            durationSeconds = record.optDouble("duration", record.optDouble("elapsedDuration", 0.0)).toLong(),
            uploadFileName = "garmin-$activityId.fit",
        )
    }

    /**
     * Matching ignores case. A null or unlisted type key maps to Other, and the raw key is still
     * kept in originalTypeName.
     */
    private fun activityType(raw: String?): ActivityType = when (raw?.lowercase()) {
        "running", "run", "treadmill_running", "trail_running" -> ActivityType.Run
        "cycling", "biking", "road_biking", "indoor_cycling", "mountain_biking", "gravel_cycling" -> ActivityType.Ride
        "swimming", "open_water_swimming", "lap_swimming" -> ActivityType.Swim
        "walking" -> ActivityType.Walk
        "hiking" -> ActivityType.Hike
        "strength_training", "fitness_equipment", "yoga", "cardio_training" -> ActivityType.Workout
        else -> ActivityType.Other
    }

    private suspend fun resolveCsrfToken(cookieHeader: String, csrfToken: String?): String? {
        // A non-blank token is returned without any request, so callers pass null to force a fresh
        // token from the page.
        if (!csrfToken.isNullOrBlank()) return csrfToken
        if (cookieHeader.isBlank()) return null
        // Any failure to load the page, or a non-2xx status, yields null rather than an exception.
        val response = runGarminChinaCatching {
            awaitGarminChinaResponse(
                http,
                Request.Builder()
                    .url(config.serviceUrl)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; VaBridge) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .header("Accept-Language", config.acceptLanguage)
                    .header("Referer", config.serviceUrl)
                    .header("Cookie", cookieHeader)
                    .build(),
            )
        }.getOrNull() ?: return null
        recordHttpResult("csrf_page", response)
        if (response.code !in 200..299) return null
        // The token is read from the page's csrf-token meta tag, with attributes in either order.
        val patterns = listOf(
            Regex("""<meta[^>]+name=["']csrf-token["'][^>]+content=["']([^"']+)["']""", RegexOption.IGNORE_CASE),
            Regex("""<meta[^>]+content=["']([^"']+)["'][^>]+name=["']csrf-token["']""", RegexOption.IGNORE_CASE),
        )
        // Returns the first non-blank match across both patterns, trimmed, or null when the page
        // has no such meta tag.
        return patterns.firstNotNullOfOrNull { regex -> regex.find(response.body)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } }
    }

    /**
     * Returns the builder rather than a Request, so callers call build() themselves. header()
     * replaces any earlier value with the same name.
     */
    private fun authenticatedGet(
        url: String,
        cookieHeader: String,
        csrfToken: String?,
        accept: String,
    ): Request.Builder {
        val requestBuilder = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; VaBridge) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36")
            .header("Accept", accept)
            .header("Accept-Language", config.acceptLanguage)
            .header("Referer", config.serviceUrl)
            .header("Origin", config.connectBaseUrl)
            .header("X-Requested-With", "XMLHttpRequest")
            .header("x-app-ver", GARMIN_APP_VERSION)
            .header("Sec-Fetch-Site", "same-origin")
            .header("Sec-Fetch-Mode", "cors")
            .header("Sec-Fetch-Dest", "empty")
            .header("Cookie", cookieHeader)
        // Added after the fixed headers, so a CSRF header with the same name as one set above
        // replaces it.
        garminCsrfHeaders(csrfToken).forEach { (name, value) ->
            requestBuilder.header(name, value)
        }
        return requestBuilder
    }

    /**
     * Reads the repository's current value on each call, so two calls can return different
     * statuses if a write happens in between.
     */
    private fun currentStatus(): ConnectionStatus = repository.state.value.garminStatus

    private fun recordHttpResult(
        operation: String,
        result: GarminChinaHttpResult,
        additionalDetails: Map<String, Any?> = emptyMap(),
    ) {
        // Only the host and path are logged from these URLs, so query strings are kept out of the
        // diagnostics.
        val responseUri = result.responseUrl?.let(Uri::parse)
        val locationUri = result.location?.let(Uri::parse)
        diagnostics.record(
            "garmin_china.http_result",
            additionalDetails + mapOf(
                "operation" to operation,
                "status_code" to result.code,
                "content_type" to result.contentType.substringBefore(';'),
                "response_host" to responseUri?.host,
                "response_path" to responseUri?.path,
                "redirect_host" to locationUri?.host,
                "response_body_bytes" to result.body.toByteArray(Charsets.UTF_8).size,
            ),
        )
    }

    /**
     * accessToken holds the cookie header and refreshToken holds the CSRF token, matching how
     * ConnectionStatus stores them.
     */
    private data class GarminChinaLoginResult(val accessToken: String, val refreshToken: String?, val accountName: String?)

    private companion object {
        /**
         * Pattern with no zone. mapActivity attaches Shanghai or UTC depending on which start
         * field was present.
         */
        val GARMIN_DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        const val GARMIN_APP_VERSION = "5.23.0.33d"
    }

    /**
     * Subclasses IllegalStateException so callers can still tell authentication failures apart by
     * type and downgrade the session to Unavailable only for them.
     */
    private class GarminChinaAuthenticationException(message: String) : IllegalStateException(message)
}

/**
 * Delegates to the Garmin International helper, so both platforms handle errors the same way.
 */
internal suspend fun <T> runGarminChinaCatching(block: suspend () -> T): Result<T> =
    runGarminInternationalCatching(block)

/**
 * Follows no redirects (the shared client doesn't), so a sign-in redirect stays visible in location.
 */
internal suspend fun awaitGarminChinaResponse(http: OkHttpClient, request: Request): GarminChinaHttpResult =
    http.awaitGarminResponse(request, emptyList()).let {
        // Copies the shared response into the China result type, with statusCode as code and
        // finalUrl as responseUrl.
        GarminChinaHttpResult(it.statusCode, it.body, it.contentType, it.finalUrl, it.location)
    }

/**
 * A missing token is resolved before the request; a 403 is retried once when a fresh token
 * differs from the one sent.
 */
internal suspend fun <T> requestGarminChinaWithCsrfRefresh(
    csrfToken: String?,
    request: suspend (String?) -> T,
    responseCode: (T) -> Int,
    onMissingCsrfToken: suspend () -> String?,
    logStatus: (String) -> Unit,
): GarminChinaCsrfRefreshResult<T> {
    // A blank token counts as missing, so onMissingCsrfToken runs before the first request.
    val token = csrfToken?.takeIf { it.isNotBlank() } ?: onMissingCsrfToken()
    val response = request(token)
    // Any status other than 403 is returned at once with the token that was sent.
    if (responseCode(response) != 403) return GarminChinaCsrfRefreshResult(response, token)
    val refreshedToken = onMissingCsrfToken()
    if (!shouldRetryGarminRequestWithRefreshedCsrf(responseCode(response), token, refreshedToken)) {
        return GarminChinaCsrfRefreshResult(response, token)
    }
    // The status message is set before the retry, so the UI shows it while the second request is
    // pending.
    logStatus("佳明中国 CSRF token 已刷新，正在重试。")
    // The retry's response is returned whatever its status, with no further retry. For example,
    // token a gets 403, the lookup gives b, and the result carries the second response with token
    // b.
    return GarminChinaCsrfRefreshResult(request(refreshedToken), refreshedToken)
}

/**
 * Same state rule as Garmin International; the previous cookie and token are kept.
 */
internal fun garminChinaStatusAfterValidationFailure(
    status: ConnectionStatus,
    isAuthenticationFailure: Boolean,
    markGarminWebSessionFailureUnavailable: Boolean,
    accountNameHint: String?,
    message: String?,
    lastChecked: Long,
): ConnectionStatus = status.copy(
    state = GarminInternationalSessionStatePolicy.failedValidationState(
        previous = status,
        authenticationFailure = isAuthenticationFailure,
        markUnavailableOnFailure = markGarminWebSessionFailureUnavailable,
    ),
    hasSavedCredentials = true,
    accountName = status.accountName ?: accountNameHint,
    message = message ?: "佳明中国网页登录会话不可用。",
    lastVerifiedAtEpochSeconds = lastChecked,
)
