/*
 * Validates and uses a Garmin International web session that is kept as a Cookie header in the
 * repository's connection status, sending every request through a WebView transport. Saving a
 * session marks it Verifying, checks activity access with a one-item list page, looks up an
 * account name on a best-effort basis, and then writes Available or a failure state. Activity
 * fetching walks the activity list 100 rows at a time and keeps rows inside the local date range.
 * Every 2xx response's Cookie snapshot is written back as the stored access token, so
 * currentStatus() can return a newer Cookie than the one a caller passed in.
 */
package com.dorsator.vabridge.services

import android.net.Uri
import android.webkit.WebView
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ActivityType
import com.dorsator.vabridge.core.ConnectionStatus
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GarminPlatformConfig
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.core.GarminInternationalConfig
import com.dorsator.vabridge.core.isGarminAuthenticationFailure
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import com.dorsator.vabridge.diagnostics.NoOpDiagnosticLogger
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

class GarminInternationalService(
    private val repository: AppRepository,
    private val webTransport: GarminInternationalWebViewTransport,
    private val diagnostics: DiagnosticLogger = NoOpDiagnosticLogger
) : GarminWebSessionService {
    /**
     * Supplies the base URLs used for building endpoints and for spotting sign-in redirects.
     */
    private val config: GarminPlatformConfig = GarminInternationalConfig

    /**
     * Revalidates the saved Garmin International web session, or records that none is saved.
     *
     * @param markGarminWebSessionFailureUnavailable Whether a missing or invalid session may be marked [SessionState.Unavailable].
     * @return Whether the session was validated.
     */
    override suspend fun verifyStoredCredentials(markGarminWebSessionFailureUnavailable: Boolean): Boolean {
        val current = currentStatus()
        // A blank stored token counts as no saved session.
        val cookie = current.accessToken?.takeIf { it.isNotBlank() }
        diagnostics.record("garmin_international.session_restore_started", mapOf("saved_session_present" to (cookie != null), "mark_unavailable_on_failure" to markGarminWebSessionFailureUnavailable))
        // With no session the status is cleared. It becomes Unavailable only when the caller
        // allows it, and Unknown otherwise.
        if (cookie == null) {
            repository.setStatus(
                ExternalPlatform.GarminInternational,
                current.copy(
                    state = if (markGarminWebSessionFailureUnavailable) {
                        SessionState.Unavailable
                    } else {
                        SessionState.Unknown
                    },
                    hasSavedCredentials = false,
                    message = "请先通过佳明国际网页登录。",
                    lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
                    refreshToken = null,
                    accessToken = null
                )
            )
            diagnostics.record("garmin_international.session_restore_missing", emptyMap())
            return false
        }
        // The stored Cookie is revalidated in the background with no WebView and no verifier; the
        // saved account name is passed as the hint, so it survives if the name lookup finds
        // nothing.
        return saveGarminWebSession(
            cookieHeader = cookie,
            csrfToken = null,
            accountNameHint = current.accountName,
            markUnavailableOnFailure = markGarminWebSessionFailureUnavailable
        )
    }

    /**
     * Fetches the activities in an inclusive date range, revalidating the saved session first when
     * it is not available.
     *
     * @param range The inclusive range of local calendar days.
     * @return A newest-first list of activities starting inside the local inclusive range.
     */
    override suspend fun fetchActivities(range: DateRangeSelection): List<ActivityRecord> {
        diagnostics.record("garmin_international.activity_fetch_started", mapOf("range_start" to range.startDate.toString(), "range_end" to range.endDate.toString()))
        // Verification only runs when the state is not already Available, and it uses the
        // interface's default flag.
        val ready = currentStatus().state == SessionState.Available || verifyStoredCredentials()
        if (!ready) {
            diagnostics.record("garmin_international.activity_fetch_skipped", mapOf("reason" to "session_unavailable"))
            return emptyList()
        }
        // Status is read again because verification may have stored a refreshed Cookie.
        val current = currentStatus()
        val cookieHeader = current.accessToken?.takeIf { it.isNotBlank() }
            ?: run {
                diagnostics.record("garmin_international.activity_fetch_skipped", mapOf("reason" to "session_missing"))
                return emptyList()
            }
        // Failures are turned into a Result so the status can be updated, and getOrThrow() still
        // rethrows them to the caller afterwards.
        return runGarminInternationalCatching {
            fetchActivityPages(range, cookieHeader)
        }.onSuccess { fetched ->
            diagnostics.record("garmin_international.activity_fetch_succeeded", mapOf("activity_count" to fetched.size))
        }.onFailure { error ->
            val authenticationFailure = error is GarminInternationalAuthenticationException
            diagnostics.record("garmin_international.activity_fetch_failed", mapOf("failure_type" to if (authenticationFailure) "authentication" else "request_or_payload", "error_class" to error.javaClass.simpleName))
            // Authentication failures mark the session Unavailable; other errors keep the state
            // read before paging. The copy starts from the live status, so Cookies persisted while
            // paging are kept.
            repository.setStatus(
                ExternalPlatform.GarminInternational,
                currentStatus().copy(
                    state = if (authenticationFailure) SessionState.Unavailable else current.state,
                    message = error.message ?: "佳明国际活动读取失败。",
                    lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
                    refreshToken = null
                )
            )
        }.getOrThrow()
    }

    /** Validates and saves a Garmin International web session without a login WebView. */
    override suspend fun saveGarminWebSession(
        cookieHeader: String,
        csrfToken: String?,
        confirmedByWebView: Boolean,
        accountNameHint: String?,
        markUnavailableOnFailure: Boolean
    ): Boolean = saveGarminWebSessionInternal(
        cookieHeader = cookieHeader,
        csrfToken = csrfToken,
        confirmedByWebView = confirmedByWebView,
        accountNameHint = accountNameHint,
        markUnavailableOnFailure = markUnavailableOnFailure,
        preferredWebView = null
    )

    /** Verifies and persists a Garmin International web session using the login WebView. */
    suspend fun saveGarminWebSessionFromWebView(
        cookieHeader: String,
        csrfToken: String?,
        confirmedByWebView: Boolean,
        accountNameHint: String?,
        webView: WebView
    ): Boolean = saveGarminWebSessionInternal(
        cookieHeader = cookieHeader,
        csrfToken = csrfToken,
        confirmedByWebView = confirmedByWebView,
        accountNameHint = accountNameHint,
        markUnavailableOnFailure = true,
        preferredWebView = webView
    )

    /**
     * Every path first writes Verifying and then writes a final status. The method returns true
     * only after both activity access and the name lookup complete without throwing.
     */
    private suspend fun saveGarminWebSessionInternal(
        cookieHeader: String,
        csrfToken: String?,
        confirmedByWebView: Boolean,
        accountNameHint: String?,
        markUnavailableOnFailure: Boolean,
        preferredWebView: WebView?
    ): Boolean {
        val current = currentStatus()
        val cookie = cookieHeader.trim()
        // A blank verifier becomes null, so the WebView check below treats it as missing.
        val csrf = csrfToken?.trim()?.takeIf { it.isNotEmpty() }
        diagnostics.record("garmin_international.session_validation_started", mapOf("web_session_present" to cookieHeader.isNotBlank(), "confirmed_by_webview" to confirmedByWebView, "browser_context" to if (preferredWebView == null) "background" else "login"))
        // Verifying is written before any request; a blank new Cookie leaves the old token in
        // place meanwhile.
        repository.setStatus(
            ExternalPlatform.GarminInternational,
            current.copy(
                state = SessionState.Verifying,
                hasSavedCredentials = true,
                message = null,
                accessToken = cookie.takeIf { it.isNotBlank() } ?: current.accessToken,
                refreshToken = null
            )
        )
        // A login WebView also needs the request verifier before validation can run.
        if (cookie.isBlank() || (preferredWebView != null && csrf.isNullOrBlank())) {
            // The final status is copied from the snapshot taken before Verifying, so the stored
            // token goes back to its value before this call. A previously Unavailable state
            // softens to Unknown.
            diagnostics.record("garmin_international.session_validation_incomplete", mapOf("web_session_present" to cookieHeader.isNotBlank(), "browser_context" to if (preferredWebView == null) "background" else "login"))
            repository.setStatus(
                ExternalPlatform.GarminInternational,
                current.copy(
                    state = if (current.state == SessionState.Unavailable) SessionState.Unknown else current.state,
                    hasSavedCredentials = cookie.isNotBlank() || current.hasSavedCredentials,
                    accountName = current.accountName ?: accountNameHint,
                    message = if (cookie.isBlank()) "佳明国际网页会话还没有拿到 Cookie，请等待页面加载完成。" else "佳明国际登录页还没有拿到当前请求 verifier，请等待页面加载完成。",
                    lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
                    refreshToken = null
                )
            )
            return false
        }
        // The order matters: validateActivityAccess throws on any failure, so the name lookup only
        // runs once access is confirmed. Failed profile requests only yield null and never fail
        // the save.
        runGarminInternationalCatching {
            validateActivityAccess(cookie, csrf, preferredWebView)
            fetchAccountName(cookie, csrf, preferredWebView)
        }.onSuccess { accountName ->
            val validatedCookie = currentStatus().accessToken?.takeIf { it.isNotBlank() } ?: cookie
            repository.setStatus(
                ExternalPlatform.GarminInternational,
                GarminInternationalAccountProfile.availableStatus(
                    previous = current,
                    parsedAccountName = accountName,
                    accountNameHint = accountNameHint,
                    cookieHeader = validatedCookie,
                    verifiedAtEpochSeconds = Instant.now().epochSecond
                )
            )
            diagnostics.record("garmin_international.session_validation_succeeded", emptyMap())
            return true
        }.onFailure { error ->
            val authenticationFailure = error is GarminInternationalAuthenticationException
            diagnostics.record("garmin_international.session_validation_failed", mapOf("failure_type" to if (authenticationFailure) "authentication" else "request_or_payload", "error_class" to error.javaClass.simpleName))
            // The failure state comes from the shared policy, and the token keeps any Cookie
            // refreshed during the attempt.
            repository.setStatus(
                ExternalPlatform.GarminInternational,
                current.copy(
                    state = GarminInternationalSessionStatePolicy.failedValidationState(
                        previous = current,
                        authenticationFailure = authenticationFailure,
                        markUnavailableOnFailure = markUnavailableOnFailure
                    ),
                    hasSavedCredentials = true,
                    accountName = current.accountName ?: accountNameHint,
                    message = error.message ?: "佳明国际网页登录会话不可用。",
                    lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
                    accessToken = currentStatus().accessToken ?: current.accessToken,
                    refreshToken = null
                )
            )
            return false
        }
        return false
    }

    /**
     * Downloads the activity file with the stored Cookie and no verifier, reading a binary body
     * with the longer timeout. A missing Cookie or a detected sign-in failure throws the
     * authentication exception; other non-2xx codes and empty bodies throw IllegalStateException.
     */
    suspend fun downloadActivityArchive(activityID: String): ByteArray {
        require(activityID.isNotBlank()) { "佳明国际活动 ID 为空。" }
        val current = currentStatus()
        val cookieHeader = current.accessToken?.takeIf { it.isNotBlank() }
            ?: throw GarminInternationalAuthenticationException("佳明国际登录已失效，请重新网页登录。")
        val response = browserFetch(
            operation = "activity_download",
            url = "${config.connectBaseUrl}/gc-api/download-service/files/activity/${Uri.encode(activityID)}",
            cookieHeader = cookieHeader,
            csrfToken = null,
            responseKind = GarminInternationalWebResponseKind.Binary,
            timeoutMillis = DOWNLOAD_TIMEOUT_MILLIS
        )
        recordHttpResult("activity_download", response)
        // Authentication is checked before the status range, so a sign-in failure is reported as
        // such and not as a plain HTTP error.
        if (isGarminAuthenticationFailure(response.statusCode, response.responseUrl, null, config.ssoBaseUrl)) {
            throw GarminInternationalAuthenticationException("佳明国际登录已失效，请重新网页登录。")
        }
        if (response.statusCode !in 200..299) {
            throw IllegalStateException("佳明国际活动文件下载失败：HTTP ${response.statusCode}。")
        }
        if (response.body.isEmpty()) throw IllegalStateException("佳明国际 FIT 下载返回了空文件。")
        return response.body
    }

    /**
     * Requests a single-item activity page to check that the session can read activities.
     *
     * @param cookieHeader The full WebView Cookie snapshot.
     * @param csrfToken The request verifier observed on the Cookie origin, or null for Cookie-only validation.
     * @param preferredWebView The login WebView to fetch through, or null for background validation.
     */
    private suspend fun validateActivityAccess(
        cookieHeader: String,
        csrfToken: String?,
        preferredWebView: WebView?
    ) {
        // One row is enough to prove access while keeping the check cheap.
        val url = activityListURL(limit = 1, offset = 0)
        val response = browserFetch(
            operation = "activity_validation",
            url = url,
            cookieHeader = cookieHeader,
            csrfToken = csrfToken,
            preferredWebView = preferredWebView
        )
        recordHttpResult("activity_validation", response)
        ensureActivityResponse(response)
        // The parsed array is discarded; parsing only makes a body that is not a JSON array fail
        // validation.
        JSONArray(response.bodyText())
    }

    /**
     * Fetches activities across offset-paged Garmin International responses.
     *
     * @param range The inclusive local calendar-date range to collect.
     * @param cookieHeader The Garmin International session Cookie snapshot.
     * @return Activities that started inside the local date range, newest first.
     */
    private suspend fun fetchActivityPages(range: DateRangeSelection, cookieHeader: String): List<ActivityRecord> {
        // The window is half-open, from the start of the earlier day to the start of the day after
        // the later one, in the system zone; min/max means a reversed range works too. A one-day
        // range spans 24 hours, except across a daylight-saving change.
        val startBoundary = minOf(range.startDate, range.endDate).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val endBoundary = maxOf(range.startDate, range.endDate).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val activities = mutableListOf<ActivityRecord>()
        // The paginator decides when to stop from each page's source IDs, its row count against
        // the page size, and whether the page reached activities older than the range.
        val paginator = ActivityPageProgress("garmin_international", diagnostics)
        val pageSize = 100
        var offset = 0
        // Cancellation is checked before every request, so a cancelled caller stops between pages.
        coroutineContext.ensureActive()
        var response = browserFetch(
            operation = "activity_list",
            url = activityListURL(limit = pageSize, offset = offset),
            cookieHeader = cookieHeader,
            csrfToken = null
        )
        // Offset paging can repeat rows across pages, so results are de-duplicated by source ID.
        while (true) {
            recordHttpResult("activity_list", response, mapOf("offset" to offset, "page_size" to pageSize))
            ensureActivityResponse(response)
            val payloads = JSONArray(response.bodyText())
            // Entries that are not objects become null and mapActivity drops them. They still
            // count in recordCount and appear as "" in sourceIDs.
            val rawItems = List(payloads.length()) { index -> payloads.optJSONObject(index) }
            val pageRecords = rawItems.mapNotNull(::mapActivity)
            // The end boundary is exclusive, so an activity starting exactly at the next midnight
            // is left out.
            val dateMatches = pageRecords.filter { it.startTimeEpochSeconds in startBoundary until endBoundary }
            activities += dateMatches
            val sourceIDs = rawItems.map { it?.optString("activityId") ?: "" }
            val observedOldest = pageRecords.minOfOrNull { it.startTimeEpochSeconds }
            // True when this page already holds an activity that started before the range.
            val priorBoundaryCrossed = observedOldest != null && observedOldest < startBoundary
            if (
                paginator.consume(
                    records = sourceIDs,
                    recordCount = payloads.length(),
                    pageSize = pageSize,
                    knownOlder = priorBoundaryCrossed
                )
            ) {
                break
            }
            // The offset advances by the full page size whatever the number of rows returned.
            offset += pageSize
            coroutineContext.ensureActive()
            response = browserFetch(
                operation = "activity_list",
                url = activityListURL(limit = pageSize, offset = offset),
                cookieHeader = cookieHeader,
                csrfToken = null
            )
        }
        // distinctBy keeps the first copy seen, and the result is sorted newest first.
        return activities.distinctBy { it.sourceID }.sortedByDescending { it.startTimeEpochSeconds }
    }

    /**
     * Throws when an activity-list response is an authentication failure, has a non-2xx status,
     * or is not JSON.
     *
     * @param response The WebView transport response.
     */
    private fun ensureActivityResponse(response: GarminInternationalWebFetchResponse) {
        if (isGarminAuthenticationFailure(response.statusCode, response.responseUrl, null, config.ssoBaseUrl)) {
            throw GarminInternationalAuthenticationException("佳明国际登录已失效，请重新网页登录。")
        }
        // A 200 response that is not JSON, such as an HTML page, is also rejected here.
        if (response.statusCode !in 200..299 || !response.contentType.contains("json", ignoreCase = true)) {
            throw IllegalStateException("佳明国际活动列表不可用：HTTP ${response.statusCode} · ${response.contentType}")
        }
    }

    /**
     * Looks up a readable account name on a best-effort basis, trying the user profile, the current
     * user info, and finally the social profile.
     *
     * @param cookieHeader The verified Cookie snapshot used for the optional metadata request.
     * @param csrfToken The verifier used for the profile requests.
     * @return A readable account name, or null.
     */
    private suspend fun fetchAccountName(cookieHeader: String, csrfToken: String?, preferredWebView: WebView?): String? {
        // Three lookups run in turn and the first readable name wins. The social-profile request
        // is only possible when one of the first two responses carries a display name to use as
        // its key.
        val currentUserProfileUrl = "${config.connectBaseUrl}/gc-api/userprofile-service/userprofile/userProfileBase"
        val currentUserProfile = fetchOptionalAccountProfile(
            operation = "current_user_profile",
            url = currentUserProfileUrl,
            cookieHeader = cookieHeader,
            csrfToken = csrfToken,
            preferredWebView = preferredWebView
        )
        GarminInternationalAccountProfile.parseReadableAccountName(currentUserProfile)?.let { return it }

        val currentUserUrl = "${config.connectBaseUrl}/modern/currentuser-service/user/info"
        val currentUser = fetchOptionalAccountProfile(
            operation = "current_user",
            url = currentUserUrl,
            cookieHeader = cookieHeader,
            csrfToken = csrfToken,
            preferredWebView = preferredWebView
        )
        GarminInternationalAccountProfile.parseReadableAccountName(currentUser)?.let { return it }

        val profileName = GarminInternationalAccountProfile.socialProfileLookupDisplayName(
            currentUserProfile,
            currentUser
        ) ?: return null
        // The display name is percent-encoded into a path segment.
        val socialProfileUrl = "${config.connectBaseUrl}/gc-api/userprofile-service/socialProfile/${Uri.encode(profileName)}"
        val socialProfile = fetchOptionalAccountProfile(
            operation = "social_profile",
            url = socialProfileUrl,
            cookieHeader = cookieHeader,
            csrfToken = csrfToken,
            preferredWebView = preferredWebView
        )
        return GarminInternationalAccountProfile.parseReadableAccountName(socialProfile)
    }

    /** Fetches an optional account profile object, returning null when the request or payload fails. */
    private suspend fun fetchOptionalAccountProfile(
        operation: String,
        url: String,
        cookieHeader: String,
        csrfToken: String?,
        preferredWebView: WebView?
    ): JSONObject? {
        // Cancellation is rethrown so the coroutine still stops. Any other exception, including a
        // translated authentication failure, just means no profile.
        val response = try {
            browserFetch(
                operation = operation,
                url = url,
                cookieHeader = cookieHeader,
                csrfToken = csrfToken,
                preferredWebView = preferredWebView
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return null
        }
        recordHttpResult(operation, response)
        return if (response.statusCode !in 200..299 || !response.contentType.contains("json", ignoreCase = true)) {
            null
        } else {
            // A JSON array or malformed body gives null, not an error.
            runCatching { JSONObject(response.bodyText()) }.getOrNull()
        }
    }

    /**
     * Sends a fetch through the WebView transport and translates authentication failures.
     *
     * @param operation A stable diagnostic operation name.
     * @param url The absolute Garmin endpoint.
     * @param cookieHeader The session Cookie snapshot.
     * @param responseKind Text or binary response extraction.
     * @param timeoutMillis The operation timeout.
     * @return A transport response.
     */
    private suspend fun browserFetch(
        operation: String,
        url: String,
        cookieHeader: String,
        csrfToken: String?,
        responseKind: GarminInternationalWebResponseKind = GarminInternationalWebResponseKind.Text,
        timeoutMillis: Long = REQUEST_TIMEOUT_MILLIS,
        preferredWebView: WebView? = null
    ): GarminInternationalWebFetchResponse {
        return try {
            webTransport.fetch(
                request = GarminInternationalWebFetchRequest(
                    operation = operation,
                    url = url,
                    csrfToken = csrfToken,
                    responseKind = responseKind,
                    timeoutMillis = timeoutMillis
                ),
                persistedCookieHeader = cookieHeader,
                preferredWebView = preferredWebView
            ).also { response ->
                if (response.statusCode in 200..299) {
                    persistLatestCookieSnapshot(response.cookieHeader)
                }
            }
        } catch (error: GarminInternationalWebTransportException) {
            // Only the "authentication" category is translated; other transport errors propagate
            // unchanged.
            if (error.category == "authentication") {
                throw GarminInternationalAuthenticationException("佳明国际登录已失效，请重新网页登录。")
            }
            throw error
        }
    }

    /**
     * Builds the activity-list search URL with paging parameters.
     *
     * @param limit The page size.
     * @param offset Zero-based result offset.
     * @return A percent-encoded absolute URL.
     */
    private fun activityListURL(limit: Int, offset: Int): String =
        Uri.parse("${config.connectBaseUrl}/gc-api/activitylist-service/activities/search/activities")
            .buildUpon()
            .appendQueryParameter("limit", limit.toString())
            .appendQueryParameter("start", offset.toString())
            .build()
            .toString()

    /**
     * Maps an activity-list item's type, time, title, and summary fields to an [ActivityRecord];
     * returns null when the ID or start time is missing or cannot be parsed.
     */
    private fun mapActivity(item: JSONObject?): ActivityRecord? {
        if (item == null) return null
        // optLong gives 0 for a missing or unparseable ID, which the positive check rejects.
        val sourceId = item.optLong("activityId").takeIf { it > 0 }?.toString() ?: return null
        val start = item.optString("startTimeGMT").takeIf { it.isNotBlank() }
            ?: item.optString("startTimeLocal").takeIf { it.isNotBlank() }
            ?: return null
        // The GMT time is preferred. The local-time fallback is also read as UTC, so such a start
        // is shifted by the device-independent zone offset Garmin applied.
        val instant = runCatching {
            // The pattern needs a space separator and no fractional seconds; a value that does not
            // fit drops the row.
            LocalDateTime.parse(start, GARMIN_DATE_FORMATTER).atZone(ZoneId.of("UTC")).toEpochSecond()
        }.getOrNull() ?: return null
        val rawType = item.optJSONObject("activityType")?.optString("typeKey")?.takeIf { it.isNotBlank() }
        return ActivityRecord(
            id = "garminInternational-$sourceId",
            sourceID = sourceId,
            source = ExternalPlatform.GarminInternational,
            title = item.optString("activityName").takeIf { it.isNotBlank() } ?: "Garmin Activity",
            type = activityType(rawType),
            originalTypeName = rawType,
            startTimeEpochSeconds = instant,
            distanceMeters = item.optDouble("distance", 0.0),
            durationSeconds = item.optDouble("duration", item.optDouble("elapsedDuration", 0.0)).toLong(),
            uploadFileName = "garmin-$sourceId.fit"
        )
    }

    /** Maps a Garmin type key to an [ActivityType], falling back to [ActivityType.Other]. */
    private fun activityType(raw: String?): ActivityType = when (raw?.lowercase(Locale.ROOT)) {
        "running", "run", "treadmill_running", "trail_running" -> ActivityType.Run
        "walking" -> ActivityType.Walk
        "hiking" -> ActivityType.Hike
        "cycling", "biking", "indoor_cycling",
        "road_biking", "mountain_biking", "gravel_cycling" -> ActivityType.Ride
        "swimming", "lap_swimming", "open_water_swimming" -> ActivityType.Swim
        "strength_training", "fitness_equipment", "cardio_training", "yoga" -> ActivityType.Workout
        else -> ActivityType.Other
    }

    /** Reads the current Garmin International connection status from the repository. */
    private fun currentStatus(): ConnectionStatus = repository.state.value.garminInternationalStatus

    /** Persists the Cookie snapshot carried by the latest successful WebView response. */
    private fun persistLatestCookieSnapshot(cookieHeader: String?) {
        // A null or whitespace-only snapshot is ignored; otherwise only the Cookie and credential
        // flags change.
        if (cookieHeader == null) return
        val cookie = cookieHeader.trim().takeIf { it.isNotEmpty() } ?: return
        val current = currentStatus()
        repository.setStatus(
            ExternalPlatform.GarminInternational,
            current.copy(
                hasSavedCredentials = true,
                accessToken = cookie,
                refreshToken = null
            )
        )
    }

    /**
     * Records only Garmin endpoint kind and status, never account data, Cookie, or CSRF.
     *
     * @param operation A fixed operation name.
     * @param response A WebView fetch response.
     * @param additionalDetails Non-sensitive diagnostic fields to add.
     */
    private fun recordHttpResult(
        operation: String,
        response: GarminInternationalWebFetchResponse,
        additionalDetails: Map<String, Any?> = emptyMap()
    ) {
        // The fixed keys sit on the right of the plus, so they override any same-named extra
        // details. Content type parameters are stripped, so "application/json;charset=UTF-8" is
        // logged as "application/json".
        diagnostics.record(
            "garmin_international.http_result",
            additionalDetails + mapOf(
                "operation" to operation,
                "transport" to "webview_fetch",
                "status_code" to response.statusCode,
                "content_type" to response.contentType.substringBefore(';'),
                "response_host" to Uri.parse(response.responseUrl).host,
                "response_path" to Uri.parse(response.responseUrl).path,
                "redirected" to response.redirected,
                "response_body_bytes" to response.body.size
            )
        )
    }

    /**
     * Its own type lets failure handlers tell a sign-in loss apart from request or payload errors.
     */
    private class GarminInternationalAuthenticationException(message: String) : IllegalStateException(message)

    private companion object {
        const val REQUEST_TIMEOUT_MILLIS = 30_000L
        const val DOWNLOAD_TIMEOUT_MILLIS = 90_000L
        /**
         * Parses timestamps such as "yyyy-MM-dd HH:mm:ss" with no zone; callers attach the zone.
         */
        val GARMIN_DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

internal suspend fun <T> runGarminInternationalCatching(
    block: suspend () -> T,
): Result<T> {
    // The timeout catch must come before the general cancellation catch, because
    // TimeoutCancellationException is a subclass of CancellationException.
    return try {
        Result.success(block())
    } catch (cancellation: TimeoutCancellationException) {
        // A timeout is only reported as a failure while the caller itself is still active.
        if (!coroutineContext.isActive) throw cancellation
        Result.failure(cancellation)
    } catch (cancellation: CancellationException) {
        // Any other cancellation is always rethrown, never wrapped in a Result.
        throw cancellation
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
}
