/*
 * Implements PlatformService for the three credential-based platforms,
 * ExternalPlatform.MageneChina, Coros and IGPSPORT. It logs in with the username and password
 * saved in AppRepository and publishes each outcome as a ConnectionStatus. It then pages through
 * that platform's activity list and maps the JSON rows to ActivityRecord. verifyStoredCredentials
 * writes the access token into the status, and fetchActivities reads it back through status(), so
 * Coros and IGPSPORT fetches return nothing until a verification has succeeded. MageneChina
 * fetches skip that check: they try an app client and then a web login. Every list is deduplicated
 * by sourceID, cut to the requested days and sorted newest first.
 */
package com.dorsator.vabridge.services

import android.net.Uri
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ActivityType
import com.dorsator.vabridge.core.ConnectionStatus
import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import com.dorsator.vabridge.diagnostics.NoOpDiagnosticLogger
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.mindrot.jbcrypt.BCrypt

/**
 * One instance serves a single platform for its lifetime. The repository supplies both the saved
 * credentials and the status slot this class reads and overwrites, and diagnostics defaults to a
 * logger that records nothing.
 */
class GenericPlatformService(
    private val repository: AppRepository,
    private val platform: ExternalPlatform,
    private val http: OkHttpClient,
    private val diagnostics: DiagnosticLogger = NoOpDiagnosticLogger,
) : PlatformService {
    /**
     * Construction fails with IllegalArgumentException for any other platform. Because of this,
     * the else branches in verifyStoredCredentials and status() are never taken by an instance
     * that exists.
     */
    init {
        require(platform == ExternalPlatform.MageneChina || platform == ExternalPlatform.Coros || platform == ExternalPlatform.IGPSPORT) {
            "GenericPlatformService only supports credential-based source platforms."
        }
    }

    /**
     * Returns true only after a live login succeeds and an Available status carrying the new
     * tokens has been stored. Every exit path writes a status first, so callers can read the
     * outcome from the repository instead of the return value.
     */
    override suspend fun verifyStoredCredentials(): Boolean {
        val credentials = repository.loadCredentials(platform)
        if (platform == ExternalPlatform.MageneChina) {
            // Only whether credentials exist is logged, never the username or password.
            diagnostics.record("magene_china.login_validation_started", mapOf("login_input_present" to (credentials != null)))
        }
        // The Verifying status goes out before any network call, so observers see progress while
        // the login request is in flight.
        repository.setStatus(
            platform,
            ConnectionStatus(
                state = SessionState.Verifying,
                hasSavedCredentials = credentials != null,
                accountName = credentials?.username,
                loginName = credentials?.username,
            ),
        )

        // A blank username or password counts the same as no saved credentials: no request is sent
        // and the status becomes Unavailable.
        if (credentials == null || credentials.username.isBlank() || credentials.password.isBlank()) {
            if (platform == ExternalPlatform.MageneChina) {
                diagnostics.record("magene_china.login_validation_incomplete", emptyMap())
            }
            repository.setStatus(
                platform,
                ConnectionStatus(
                    state = SessionState.Unavailable,
                    hasSavedCredentials = credentials != null,
                    accountName = credentials?.username,
                    loginName = credentials?.username,
                    message = "Missing credentials.",
                    lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
                ),
            )
            return false
        }

        // Each branch yields a Result instead of throwing, so the single failure check below
        // handles every platform the same way.
        val loginResult = when (platform) {
            ExternalPlatform.MageneChina -> {
                // App login first, web login as fallback.
                runCatching {
                    // The web route calls getOrThrow so that its failed Result becomes an
                    // exception. That lets the outer runCatching report a failure of either route
                    // as one Result.
                    onelapDownloadWithFallback(
                        {
                            val session = OnelapAppDownload(http, diagnostics).login(credentials)
                            PlatformLoginResult(session.token, accountName = credentials.username)
                        },
                        { verifyOnelapCredentials(credentials).getOrThrow() },
                    )
                }
            }

            ExternalPlatform.Coros -> {
                verifyCorosCredentials(credentials)
            }

            ExternalPlatform.IGPSPORT -> {
                verifyIgpsportCredentials(credentials)
            }

            else -> {
                Result.failure(IllegalStateException("Real API verification for ${platform.raw} is still being ported from iOS."))
            }
        }

        // runCatching also catches coroutine cancellation, so it is rethrown here. Otherwise a
        // cancelled caller would be recorded as a failed login.
        loginResult.exceptionOrNull()?.let { error ->
            if (error is CancellationException) throw error
            if (platform == ExternalPlatform.MageneChina) {
                diagnostics.record("magene_china.login_validation_failed", mapOf("error_class" to error.javaClass.simpleName))
            }
            // hasSavedCredentials is true here because the null case already returned above.
            repository.setStatus(
                platform,
                ConnectionStatus(
                    state = SessionState.Unavailable,
                    hasSavedCredentials = true,
                    accountName = credentials.username,
                    loginName = credentials.username,
                    message = error.message ?: "Verification failed.",
                    lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
                ),
            )
            return false
        }

        // This cannot throw, because any failure already returned above.
        val result = loginResult.getOrThrow()
        if (platform == ExternalPlatform.MageneChina) {
            diagnostics.record("magene_china.login_validation_succeeded", emptyMap())
        }
        // accountName falls back to the login name when the platform returned no display name. The
        // tokens stored here are the ones fetchActivities later reads.
        repository.setStatus(
            platform,
            ConnectionStatus(
                state = SessionState.Available,
                hasSavedCredentials = true,
                accountName = result.accountName ?: credentials.username,
                loginName = credentials.username,
                message = "真实登录验证成功。",
                lastVerifiedAtEpochSeconds = Instant.now().epochSecond,
                accessToken = result.accessToken,
                refreshToken = result.refreshToken,
            ),
        )
        return true
    }

    /**
     * MageneChina always takes its own path, which logs in per fetch. The other platforms
     * re-verify at most once per call when their status is not Available, and return an empty
     * list, not an error, if that attempt also fails.
     */
    override suspend fun fetchActivities(range: DateRangeSelection): List<ActivityRecord> {
        if (platform == ExternalPlatform.MageneChina) {
            return fetchMageneActivities(range)
        }
        if (status().state != SessionState.Available) {
            verifyStoredCredentials()
        }
        if (status().state != SessionState.Available) {
            return emptyList()
        }

        // The snapshot is read after the possible re-verification, so it holds the freshest token.
        val snapshot = status()
        if (platform == ExternalPlatform.Coros) {
            val token = snapshot.accessToken.orEmpty()
            if (token.isBlank()) return emptyList()
            // On failure the status is updated and the error is then rethrown to the caller. A 401
            // or 403 status moves the state to Unavailable, which forces the next fetch to log in
            // again. Any other error keeps the state and only replaces the message.
            return runCatching { fetchCorosActivities(range, token) }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    repository.setStatus(
                        platform,
                        snapshot.copy(
                            state = if (error is HttpStatusException && error.statusCode in listOf(401, 403)) {
                                SessionState.Unavailable
                            } else {
                                snapshot.state
                            },
                            message = error.message ?: "高驰活动读取失败。",
                        ),
                    )
                }
                .getOrThrow()
        }

        if (platform == ExternalPlatform.IGPSPORT) {
            val token = snapshot.accessToken.orEmpty()
            if (token.isBlank()) return emptyList()
            // This is the same failure handling as the Coros branch, with its own fallback
            // message.
            return runCatching { fetchIgpsportActivities(range, token) }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    repository.setStatus(
                        platform,
                        snapshot.copy(
                            state = if (error is HttpStatusException && error.statusCode in listOf(401, 403)) {
                                SessionState.Unavailable
                            } else {
                                snapshot.state
                            },
                            message = error.message ?: "迹驰活动读取失败。",
                        ),
                    )
                }
                .getOrThrow()
        }

        repository.setStatus(
            platform,
            snapshot.copy(
                message = "真实活动读取和上传文件导出还在从 iOS 版移植中，Android 当前不会返回占位活动。",
            ),
        )
        return emptyList()
    }

    /**
     * The status is derived from the snapshot taken before the fetch, so fields other than state
     * and message stay as they were. A success always sets the state to Available, even if the
     * previous state was not.
     */
    private suspend fun fetchMageneActivities(range: DateRangeSelection): List<ActivityRecord> {
        val snapshot = status()
        diagnostics.record(
            "magene_china.activity_fetch_started",
            mapOf("range_start" to range.startDate.toString(), "range_end" to range.endDate.toString()),
        )
        val result = runCatching {
            // Missing credentials make error() throw an IllegalStateException inside runCatching,
            // so they go down the failure path below.
            val credentials = repository.loadCredentials(platform)
                ?: error("请先保存迈金登录信息。")
            onelapDownloadWithFallback(
                app = { OnelapAppDownload(http, diagnostics).activities(range, credentials) },
                web = { mageneWebActivities(range) },
                onAppFailure = { error ->
                    diagnostics.record(
                        "magene_china.activity_app_failed",
                        mapOf("error_class" to error.javaClass.simpleName),
                    )
                },
            )
        }
        result.onSuccess { activities ->
            diagnostics.record("magene_china.activity_fetch_succeeded", mapOf("activity_count" to activities.size))
            repository.setStatus(platform, snapshot.copy(state = SessionState.Available, message = "迈金活动读取成功。"))
        }
        result.onFailure { error ->
            if (error is CancellationException) throw error
            diagnostics.record("magene_china.activity_fetch_failed", mapOf("error_class" to error.javaClass.simpleName))
            repository.setStatus(
                platform,
                snapshot.copy(
                    state = if (error is HttpStatusException && error.statusCode in listOf(401, 403)) {
                        SessionState.Unavailable
                    } else {
                        snapshot.state
                    },
                    message = error.message ?: "迈金中国活动读取失败。",
                ),
            )
        }
        // After the status update, a failure reaches the caller as the original exception.
        return result.getOrThrow()
    }

    /**
     * The web route logs in again on every call and does not reuse a stored token.
     */
    private suspend fun mageneWebActivities(range: DateRangeSelection): List<ActivityRecord> {
        diagnostics.record("magene_china.activity_fallback_started", mapOf("from" to "app", "to" to "web"))
        val token = freshOnelapWebToken()
        return fetchOnelapWebActivities(range, token).also {
            diagnostics.record("magene_china.activity_fallback_succeeded", mapOf("route" to "web"))
        }
    }

    /**
     * Always reads the MageneChina credentials, whatever the platform of this instance. It throws
     * if they are missing or if the web login fails.
     */
    internal suspend fun freshOnelapWebToken(): String {
        val credentials = repository.loadCredentials(ExternalPlatform.MageneChina)
            ?: error("请先保存迈金登录信息。")
        return verifyOnelapCredentials(credentials).getOrThrow().accessToken
    }

    /**
     * The password is sent as an MD5 hex digest. The signature headers are computed from this same
     * payload, so the payload must be complete before makeOnelapSignature runs. Any thrown
     * exception, including a JSONException from a non-JSON body, comes back as a failed Result.
     */
    private suspend fun verifyOnelapCredentials(credentials: Credentials): Result<PlatformLoginResult> = runCatching {
        val payload = JSONObject()
            .put("account", credentials.username)
            .put("password", credentials.password.md5())
        val signature = makeOnelapSignature(payload)
        val request = Request.Builder()
            .url("https://www.onelap.cn/api/login")
            .header("Accept", "application/json, text/plain, */*")
            .header("Content-Type", "application/json;charset=UTF-8")
            .header("Origin", "https://www.onelap.cn")
            .header("Referer", "https://www.onelap.cn/login.html")
            .header(
                "User-Agent",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148",
            )
            .header("nonce", signature.nonce)
            .header("timestamp", signature.timestamp)
            .header("sign", signature.sign)
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val json = http.awaitString(request).let(::JSONObject)
        // The code may come as a number or as text: 200 and "200" both pass, while text that is
        // not numeric becomes null and fails.
        val apiCode = when (val raw = json.opt("code")) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull()
            else -> null
        }
        if (apiCode != 200) {
            throw IllegalStateException(json.optString("error").takeIf { it.isNotBlank() } ?: "迈金中国登录失败，请检查账号密码后重试。")
        }
        // The account data may be an object or an array, in which case only the first element is
        // used. Any other shape fails the login.
        val account = when (val data = json.opt("data")) {
            is JSONArray -> data.optJSONObject(0)
            is JSONObject -> data
            else -> null
        } ?: throw IllegalStateException("迈金中国登录成功，但响应里没有可用的账号数据。")
        val accessToken = account.optString("token").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("迈金中国登录成功，但没有返回可用 token。")
        // The refresh token and nickname are optional, and a blank value counts as absent.
        val refreshToken = account.optString("refresh_token").takeIf { it.isNotBlank() }
        val nickname = account.optJSONObject("userinfo")?.optString("nickname")?.takeIf { it.isNotBlank() }
        PlatformLoginResult(
            accessToken = accessToken,
            refreshToken = refreshToken,
            accountName = nickname,
        )
    }

    /**
     * Requests pages of 20 by POSTing page and limit as JSON. The token goes into Authorization as
     * it stands, without a scheme prefix.
     */
    private suspend fun fetchOnelapWebActivities(range: DateRangeSelection, token: String): List<ActivityRecord> {
        val records = mutableListOf<JSONObject>()
        val tracker = ActivityPageProgress("magene_china", diagnostics)
        val pageSize = 20
        var page = 1
        while (true) {
            // Checked between pages so that a cancelled coroutine stops before the next request.
            currentCoroutineContext().ensureActive()
            val payload = JSONObject()
                .put("page", page)
                .put("limit", pageSize)
            val request = Request.Builder()
                .url("https://otm.onelap.cn/api/otm/ride_record/list")
                .header("Accept", "application/json, text/plain, */*")
                .header("Authorization", token)
                .header("Origin", "https://otm.onelap.cn")
                .header("Referer", "https://otm.onelap.cn/recordPage")
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36",
                )
                .header("Content-Type", "application/json;charset=UTF-8")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val json = http.awaitString(request).let(::JSONObject)
            val apiCode = when (val raw = json.opt("code")) {
                is Number -> raw.toInt()
                is String -> raw.toIntOrNull()
                else -> null
            }
            // The error text comes from the error field, then message, then a fixed message. Only
            // API codes 401 and 403 become HttpStatusException, which is what lets
            // fetchMageneActivities mark the session Unavailable. Every other code keeps the
            // state.
            if (apiCode != 200) {
                val message = json.optString("error").takeIf { it.isNotBlank() }
                    ?: json.optString("message").takeIf { it.isNotBlank() }
                    ?: "迈金中国网页活动列表返回异常。"
                if (apiCode != null && (apiCode == 401 || apiCode == 403)) {
                    throw HttpStatusException(statusCode = apiCode, responseBody = json.toString(), message = message)
                }
                throw IllegalStateException(message)
            }
            val data = json.optJSONObject("data") ?: JSONObject()
            // Rows may come under list or records, and a page without either counts as empty.
            val list = data.optJSONArray("list") ?: data.optJSONArray("records") ?: JSONArray()
            diagnostics.record("magene_china.activity_list_result", mapOf("page" to page, "api_code" to apiCode, "record_count" to list.length()))
            // Entries that are not objects are dropped, but recordCount below still uses the raw
            // array length.
            val pageRecords = List(list.length()) { list.optJSONObject(it) }.filterNotNull()
            records += pageRecords
            val pagination = data.optJSONObject("pagination")
            // The total is taken from pagination.total, or else from data.total, and is parsed
            // through toString so both number and text are accepted. has_more counts only when it
            // is a real Boolean. ActivityPageProgress makes the stop decision.
            val shouldStop = tracker.consume(
                records = pageRecords.map { it.optString("id") },
                recordCount = list.length(),
                pageSize = pageSize,
                total = pagination?.opt("total")?.toString()?.toIntOrNull() ?: data.opt("total")?.toString()?.toIntOrNull(),
                hasMore = (pagination?.opt("has_more") as? Boolean),
            )
            if (shouldStop) break
            page += 1
        }

        // min and max let a reversed range work. The end bound is exclusive midnight of the day
        // after the last day, so a single day D covers [midnight D, midnight D+1) in the device's
        // time zone.
        val rangeStart = minOf(range.startDate, range.endDate).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val rangeEnd = maxOf(range.startDate, range.endDate).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        // Rows that cannot be mapped are dropped. distinctBy keeps the first copy when pages
        // overlap. Filtering happens only after every page is read, because the server query has
        // no date parameters.
        return records
            .mapNotNull(::mapOnelapWebRecord)
            .distinctBy { it.sourceID }
            .filter { it.startTimeEpochSeconds in rangeStart until rangeEnd }
            .sortedWith(OnelapWebActivityNewestFirst())
    }

    /**
     * Returns null unless there is an id and a start time that parses. The start time is read as
     * wall-clock time in Asia/Shanghai. Distance arrives in kilometres, so 12.5 becomes 12500.0
     * metres, and time_seconds is truncated to whole seconds.
     */
    private fun mapOnelapWebRecord(record: JSONObject): ActivityRecord? {
        val sourceId = record.optString("id").takeIf { it.isNotBlank() } ?: return null
        val startText = record.optString("start_riding_time").takeIf { it.isNotBlank() } ?: return null
        val startEpoch = runCatching {
            LocalDateTime.parse(startText, ONELAP_WEB_DATE_FORMATTER)
                .atZone(ZoneId.of("Asia/Shanghai"))
                .toEpochSecond()
        }.getOrNull() ?: return null
        // optNonNullString also rejects the literal text "null", so such rows get a title built
        // from the start time.
        val title = record.optNonNullString("name") ?: "$startText 骑行记录"
        return ActivityRecord(
            id = "mageneChina-$sourceId",
            sourceID = sourceId,
            source = ExternalPlatform.MageneChina,
            title = title,
            type = ActivityType.Ride,
            originalTypeName = "骑行",
            startTimeEpochSeconds = startEpoch,
            distanceMeters = (record.optDouble("distance_km", 0.0) * 1_000.0),
            durationSeconds = record.optDouble("time_seconds", 0.0).toLong(),
            uploadFileName = record.optNonNullString("fitUrl") ?: record.optNonNullString("fileKey"),
        )
    }

    /**
     * The MD5 hex of the password is bcrypt-hashed with a fresh salt at cost COROS_BCRYPT_COST,
     * and that salt is sent as p2. As a result p1 differs on every login even for the same
     * password.
     */
    private suspend fun verifyCorosCredentials(credentials: Credentials): Result<PlatformLoginResult> = runCatching {
        val account = credentials.username.trim()
        val password = credentials.password
        if (account.isBlank() || password.isBlank()) {
            throw IllegalStateException("请输入完整的高驰账号和密码。")
        }

        val salt = BCrypt.gensalt(COROS_BCRYPT_COST)
        val p1 = BCrypt.hashpw(password.md5(), salt)
        val payload = JSONObject()
            .put("account", account)
            .put("accountType", 2)
            .put("p1", p1)
            .put("p2", salt)
        val request = corosRequestBuilder("/account/login")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val json = http.awaitString(request).let(::JSONObject)
        // A missing or blank result counts as success. Only a non-blank value other than "0000"
        // fails the login.
        val result = json.optString("result").takeIf { it.isNotBlank() }
        if (result != null && result != "0000") {
            throw IllegalStateException(json.optString("message").takeIf { it.isNotBlank() } ?: "高驰登录失败：$result")
        }
        // If there is no data object, accessToken is looked up on the top-level object.
        val data = json.optJSONObject("data") ?: json
        val accessToken = data.optString("accessToken").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("高驰登录成功，但响应里没有可用 accessToken。")
        // This call also validates the new token, so if it fails the whole login fails.
        val accountInfo = queryCorosAccount(accessToken)
        PlatformLoginResult(
            accessToken = accessToken,
            refreshToken = data.optString("userId").takeIf { it.isNotBlank() },
            accountName = accountInfo.parseCorosAccountName() ?: account,
        )
    }

    /**
     * Uses the same result rule as login, and returns data or, when data is absent, the whole
     * response.
     */
    private suspend fun queryCorosAccount(token: String): JSONObject {
        val request = corosRequestBuilder("/account/query", token = token)
            .get()
            .build()
        val json = http.awaitString(request).let(::JSONObject)
        val result = json.optString("result")
        if (result.isNotBlank() && result != "0000") {
            throw IllegalStateException(json.optString("message").takeIf { it.isNotBlank() } ?: "高驰账号状态不可用：$result")
        }
        return json.optJSONObject("data") ?: json
    }

    /**
     * The account query runs first, so an unusable token fails before any page is requested. The
     * range bounds use the device's time zone, and startTime from the server is used as epoch
     * seconds unchanged.
     */
    private suspend fun fetchCorosActivities(range: DateRangeSelection, token: String): List<ActivityRecord> {
        queryCorosAccount(token)
        val records = mutableListOf<JSONObject>()
        val tracker = ActivityPageProgress("coros", diagnostics)
        val rangeStart = minOf(range.startDate, range.endDate).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val rangeEnd = maxOf(range.startDate, range.endDate).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val pageSize = 20
        var page = 1
        while (true) {
            currentCoroutineContext().ensureActive()
            // modeList is sent with an empty value. Uri still appends it to the query as a key
            // with an empty value.
            val url = Uri.parse("$COROS_API_BASE_URL/activity/query")
                .buildUpon()
                .appendQueryParameter("size", pageSize.toString())
                .appendQueryParameter("pageNumber", page.toString())
                .appendQueryParameter("modeList", "")
                .build()
                .toString()
            // The absolute URL passes through corosRequestBuilder unchanged because it starts with
            // http.
            val request = corosRequestBuilder(url, token = token).get().build()
            val json = http.awaitString(request).let(::JSONObject)
            val result = json.optString("result")
            if (result.isNotBlank() && result != "0000") {
                throw IllegalStateException(json.optString("message").takeIf { it.isNotBlank() } ?: "高驰活动列表返回异常：$result")
            }
            val data = json.optJSONObject("data") ?: JSONObject()
            val totalCount = data.opt("count")?.toString()?.toIntOrNull()
            val list = data.optJSONArray("dataList") ?: JSONArray()
            val pageRecords = List(list.length()) { list.optJSONObject(it) }.filterNotNull()
            records += pageRecords
            // Each page is mapped here only to find its earliest start. knownOlder tells the
            // tracker that this page reaches before the range start.
            val pageActivities = pageRecords.mapNotNull(::mapCorosActivity)
            val oldestCandidate = pageActivities.minOfOrNull { it.startTimeEpochSeconds }
            val shouldStop = tracker.consume(
                records = pageRecords.map { it.optString("labelId") },
                recordCount = list.length(),
                pageSize = pageSize,
                total = totalCount,
                knownOlder = oldestCandidate?.let { it < rangeStart } == true,
            )
            if (shouldStop) break
            page += 1
        }
        // Raw rows are mapped again here. The per-page mapping above serves only the stop check.
        return records
            .mapNotNull(::mapCorosActivity)
            .distinctBy { it.sourceID }
            .filter { it.startTimeEpochSeconds in rangeStart until rangeEnd }
            .sortedWith(CorosActivityNewestFirst())
    }

    /**
     * Returns null without a labelId or a positive startTime. The duration uses totalTime, then
     * workoutTime, then endTime minus startTime clamped at 0. If endTime is missing it defaults to
     * the start, so the duration is 0. sportType is kept as text in sourcePayload.
     */
    private fun mapCorosActivity(record: JSONObject): ActivityRecord? {
        val sourceId = record.optString("labelId").takeIf { it.isNotBlank() } ?: return null
        val sportType = record.optInt("sportType", 0)
        val startEpoch = record.optLong("startTime", 0L).takeIf { it > 0L } ?: return null
        val title = record.optNonNullString("name")
            ?: record.optNonNullString("device")
            ?: "高驰活动"
        val duration = record.optLong("totalTime", 0L).takeIf { it > 0L }
            ?: record.optLong("workoutTime", 0L).takeIf { it > 0L }
            ?: (record.optLong("endTime", startEpoch) - startEpoch).coerceAtLeast(0L)
        return ActivityRecord(
            id = "coros-$sourceId",
            sourceID = sourceId,
            source = ExternalPlatform.Coros,
            title = title,
            type = corosActivityType(sportType),
            originalTypeName = title,
            startTimeEpochSeconds = startEpoch,
            distanceMeters = record.optDouble("distance", 0.0),
            durationSeconds = duration,
            uploadFileName = "coros-$sourceId.fit",
            sourcePayload = sportType.toString(),
        )
    }

    /**
     * Groups codes by hundreds: 201 maps to Ride, while 650 and anything outside the listed ranges
     * map to Other.
     */
    private fun corosActivityType(sportType: Int): ActivityType = when (sportType) {
        in 100..199 -> ActivityType.Run
        in 200..299 -> ActivityType.Ride
        in 300..399 -> ActivityType.Swim
        in 400..499 -> ActivityType.Workout
        in 500..599 -> ActivityType.Walk
        in 700..799 -> ActivityType.Hike
        else -> ActivityType.Other
    }

    /**
     * Returns the first non-blank value among nickname, email, mobile and userId, or null if all
     * are blank.
     */
    private fun JSONObject.parseCorosAccountName(): String? {
        return firstNonBlank(
            optNonNullString("nickname"),
            optNonNullString("email"),
            optNonNullString("mobile"),
            optNonNullString("userId"),
        )
    }

    /**
     * The password goes in the body as entered. payloadText is computed once and used for both the
     * body and the signature, because the signature hashes the exact body bytes.
     */
    private suspend fun verifyIgpsportCredentials(credentials: Credentials): Result<PlatformLoginResult> = runCatching {
        val account = credentials.username.trim()
        val password = credentials.password
        if (account.isBlank() || password.isBlank()) {
            throw IllegalStateException("请输入完整的迹驰账号和密码。")
        }

        val payload = JSONObject()
            .put("appId", IGPSPORT_WEB_APP_ID)
            .put("username", account)
            .put("password", password)
        val payloadText = payload.toString()
        // The builder path omits /service because the base URL already ends with it, while the
        // signed path must include it.
        val requestBuilder = igpsportRequestBuilder("/auth/account/login")
            .post(payloadText.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .signedIgpsport("POST", "/service/auth/account/login", payloadText)
        val json = http.awaitString(requestBuilder.build()).let(::JSONObject)
        // A missing code reads as -1, so the login fails.
        val code = json.optInt("code", -1)
        if (code != 0) {
            throw IllegalStateException(json.optString("message").takeIf { it.isNotBlank() } ?: "迹驰登录失败：$code")
        }
        val data = json.optJSONObject("data") ?: JSONObject()
        val accessToken = data.optString("access_token").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("迹驰登录成功，但响应里没有可用 access_token。")
        val userInfo = queryIgpsportAccount(accessToken)
        PlatformLoginResult(
            accessToken = accessToken,
            refreshToken = data.optString("refresh_token").takeIf { it.isNotBlank() },
            accountName = userInfo.parseIgpsportAccountName() ?: account,
        )
    }

    /**
     * Signed with an empty body, so its body hash is the SHA-256 of zero bytes.
     */
    private suspend fun queryIgpsportAccount(token: String): JSONObject {
        val request = igpsportRequestBuilder("/mobile/api/User/UserInfo", token = token)
            .get()
            .signedIgpsport("GET", "/service/mobile/api/User/UserInfo")
            .build()
        val json = http.awaitString(request).let(::JSONObject)
        val code = json.optInt("code", -1)
        if (code != 0) {
            throw IllegalStateException(json.optString("message").takeIf { it.isNotBlank() } ?: "迹驰账号状态不可用：$code")
        }
        return json.optJSONObject("data") ?: json
    }

    /**
     * The range bounds use Asia/Shanghai, which matches how mapIgpsportActivity turns start dates
     * into epoch seconds. The server also receives the range as ISO dates, and the local filter
     * below still applies.
     */
    private suspend fun fetchIgpsportActivities(range: DateRangeSelection, token: String): List<ActivityRecord> {
        queryIgpsportAccount(token)
        val records = mutableListOf<JSONObject>()
        val tracker = ActivityPageProgress("igpsport", diagnostics)
        val rangeStart = minOf(range.startDate, range.endDate).atStartOfDay(ZoneId.of("Asia/Shanghai")).toEpochSecond()
        val rangeEnd = maxOf(range.startDate, range.endDate).plusDays(1).atStartOfDay(ZoneId.of("Asia/Shanghai")).toEpochSecond()
        val pageSize = 20
        var pageNo = 1

        while (true) {
            currentCoroutineContext().ensureActive()
            val params = linkedMapOf(
                "pageNo" to pageNo.toString(),
                "pageSize" to pageSize.toString(),
                "reqType" to "0",
                "sort" to "1",
                "sortType" to "1",
                "beginTime" to minOf(range.startDate, range.endDate).toString(),
                "endTime" to maxOf(range.startDate, range.endDate).toString(),
            )
            // igpsportServicePath returns "/service/..." with its query string already encoded.
            // The request strips the /service prefix, because the base URL supplies it, but signs
            // the full path including the query.
            val path = igpsportServicePath("/web-gateway/web-analyze/activity/queryMyActivity", params)
            val request = igpsportRequestBuilder(path.removePrefix("/service"), token = token)
                .get()
                .signedIgpsport("GET", path)
                .build()
            val json = http.awaitString(request).let(::JSONObject)
            val code = json.optInt("code", -1)
            if (code != 0) {
                throw IllegalStateException(json.optString("message").takeIf { it.isNotBlank() } ?: "迹驰活动列表返回异常：$code")
            }
            val data = json.optJSONObject("data") ?: JSONObject()
            val totalPageCount = data.opt("totalPage")?.toString()?.toIntOrNull()
            val list = data.optJSONArray("rows") ?: JSONArray()
            val pageRecords = List(list.length()) { list.optJSONObject(it) }.filterNotNull()
            records += pageRecords
            val shouldStop = tracker.consume(
                records = List(list.length()) { list.optJSONObject(it)?.optString("rideId") ?: "" },
                recordCount = list.length(),
                pageSize = pageSize,
                hasMore = totalPageCount?.let { pageNo < it },
            )
            if (shouldStop) break
            pageNo += 1
        }

        return records
            .mapNotNull(::mapIgpsportActivity)
            .distinctBy { it.sourceID }
            .filter { it.startTimeEpochSeconds in rangeStart until rangeEnd }
            .sortedWith(IgpsportActivityNewestFirst())
    }

    /**
     * Returns null without a positive rideId or a start date that parses. startTime holds only a
     * yyyy.MM.dd date, so every activity starts at Shanghai midnight of its day. The duration uses
     * recordTime, then truncated totalMovingTime, then totalTime, else 0.
     */
    private fun mapIgpsportActivity(record: JSONObject): ActivityRecord? {
        val rideId = record.optLong("rideId", 0L).takeIf { it > 0L } ?: return null
        val startText = record.optString("startTime").takeIf { it.isNotBlank() } ?: return null
        val startEpoch = runCatching {
            LocalDate.parse(startText, IGPSPORT_DATE_FORMATTER)
                .atStartOfDay(ZoneId.of("Asia/Shanghai"))
                .toEpochSecond()
        }.getOrNull() ?: return null
        val title = record.optNonNullString("title") ?: "$startText 运动记录"
        val type = record.optInt("exerciseType", -1)
        return ActivityRecord(
            id = "igpsport-$rideId",
            sourceID = rideId.toString(),
            source = ExternalPlatform.IGPSPORT,
            title = title,
            type = igpsportActivityType(type),
            originalTypeName = title,
            startTimeEpochSeconds = startEpoch,
            distanceMeters = record.optDouble("rideDistance", 0.0),
            durationSeconds = record.optLong("recordTime", 0L).takeIf { it > 0L }
                ?: record.optDouble("totalMovingTime", 0.0).toLong().takeIf { it > 0L }
                ?: record.optLong("totalTime", 0L).takeIf { it > 0L }
                ?: 0L,
            uploadFileName = "igpsport-$rideId.fit",
        )
    }

    /**
     * Direct code table: 0 is Ride through 5 is Workout, and any other value, including the -1
     * default, maps to Other.
     */
    private fun igpsportActivityType(raw: Int): ActivityType = when (raw) {
        0 -> ActivityType.Ride
        1 -> ActivityType.Run
        2 -> ActivityType.Walk
        3 -> ActivityType.Swim
        4 -> ActivityType.Hike
        5 -> ActivityType.Workout
        else -> ActivityType.Other
    }

    private fun JSONObject.parseIgpsportAccountName(): String? = firstNonBlank(
        optNonNullString("nickName"),
        optNonNullString("phone"),
        optNonNullString("email"),
        optNonNullString("memberId"),
    )

    /**
     * A value starting with http is used as the full URL, and anything else is appended to the API
     * base. The token header is added only when the token is non-blank. The builder is returned
     * without a method, so callers choose GET or POST.
     */
    internal fun corosRequestBuilder(pathOrUrl: String, token: String? = null): Request.Builder {
        val url = if (pathOrUrl.startsWith("http", ignoreCase = true)) pathOrUrl else "$COROS_API_BASE_URL$pathOrUrl"
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json, text/plain, */*")
            .header("Accept-Language", COROS_ACCEPT_LANGUAGE)
            .header("Origin", COROS_WEB_BASE_URL)
            .header("Referer", "$COROS_WEB_BASE_URL/")
            .header("User-Agent", COROS_WEB_USER_AGENT)
            .apply {
                if (!token.isNullOrBlank()) header("accesstoken", token)
            }
    }

    /**
     * Same URL rule as corosRequestBuilder, but the token is sent as a Bearer Authorization
     * header.
     */
    internal fun igpsportRequestBuilder(pathOrUrl: String, token: String? = null): Request.Builder {
        val url = if (pathOrUrl.startsWith("http", ignoreCase = true)) pathOrUrl else "$IGPSPORT_API_BASE_URL$pathOrUrl"
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json, text/plain, */*")
            .header("Accept-Language", IGPSPORT_ACCEPT_LANGUAGE)
            .header("Origin", IGPSPORT_WEB_BASE_URL)
            .header("Referer", "$IGPSPORT_WEB_BASE_URL/")
            .header("Timezone", "Asia/Shanghai")
            .header("Qiwu-App-Version", IGPSPORT_APP_VERSION)
            .header("X-Platform", "web")
            .header("User-Agent", IGPSPORT_WEB_USER_AGENT)
            .apply {
                if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
            }
    }

    /**
     * Suspends because it first fetches a server timestamp. The method, servicePath and body must
     * be exactly those of the request being built, or the signature will not match it. Each call
     * uses a new random UUID nonce.
     */
    internal suspend fun Request.Builder.signedIgpsport(
        method: String,
        servicePath: String,
        body: String = "",
    ): Request.Builder {
        val timestamp = igpsportTimestamp()
        val nonce = UUID.randomUUID().toString()
        val signature = igpsportSignature(
            method = method,
            servicePath = servicePath,
            timestamp = timestamp,
            nonce = nonce,
            bodyBytes = body.toByteArray(Charsets.UTF_8),
        )
        return header("X-Access-Key", IGPSPORT_ACCESS_KEY)
            .header("X-Timestamp", timestamp)
            .header("X-Nonce", nonce)
            .header("X-Signature", signature)
    }

    /**
     * Uses the server's clock so signatures line up with it. Any failure, non-zero code or
     * non-positive value falls back to local epoch seconds.
     */
    private suspend fun igpsportTimestamp(): String {
        val request = Request.Builder()
            .url("$IGPSPORT_API_BASE_URL/edge-core/api/public/timestamp")
            .header("Accept", "application/json, text/plain, */*")
            .header("Origin", IGPSPORT_WEB_BASE_URL)
            .header("Referer", "$IGPSPORT_WEB_BASE_URL/")
            .header("User-Agent", IGPSPORT_WEB_USER_AGENT)
            .build()
        val timestamp = runCatching {
            http.awaitString(request).let(::JSONObject)
                .takeIf { it.optInt("code", -1) == 0 }
                ?.optLong("data")
                ?.takeIf { it > 0L }
                ?.toString()
        }.getOrNull()
        return timestamp ?: Instant.now().epochSecond.toString()
    }

    /**
     * Signs five lines joined by newlines: the uppercased method, the service path, the timestamp,
     * the nonce and the lowercase hex SHA-256 of the body. The result is the Base64 of the
     * HMAC-SHA256 over that text.
     */
    private fun igpsportSignature(
        method: String,
        servicePath: String,
        timestamp: String,
        nonce: String,
        bodyBytes: ByteArray,
    ): String {
        val bodyHash = bodyBytes.sha256Hex()
        val source = listOf(method.uppercase(), servicePath, timestamp, nonce, bodyHash).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(IGPSPORT_SIGNATURE_SECRET.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal(source.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Produces two lowercase hex digits per byte, with negative bytes formatted unsigned, so a
     * SHA-256 digest always gives 64 characters.
     */
    private fun ByteArray.sha256Hex(): String = MessageDigest.getInstance("SHA-256")
        .digest(this)
        .joinToString("") { "%02x".format(it) }

    /**
     * Builds through Uri so query values are percent-encoded in insertion order. The API origin is
     * then cut off, leaving "/service/...?...", which is the form both signing and the request
     * builder expect.
     */
    private fun igpsportServicePath(path: String, params: Map<String, String> = emptyMap()): String {
        val url = Uri.parse(IGPSPORT_API_BASE_URL + path).buildUpon()
        params.forEach { (key, value) -> url.appendQueryParameter(key, value) }
        return url.build().toString().removePrefix(IGPSPORT_API_ORIGIN)
    }

    /**
     * Returns null for an absent key, JSON null, blank text or the text "null" in any case.
     * Otherwise the value is trimmed.
     */
    private fun JSONObject.optNonNullString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }

    /**
     * The 16-character nonce and the epoch-second timestamp are returned together with the sign,
     * so the headers carry exactly the values that were signed.
     */
    private fun makeOnelapSignature(payload: JSONObject): OnelapSignature {
        val nonce = randomNonce(16)
        val timestamp = Instant.now().epochSecond.toString()
        val signParams = mutableMapOf<String, String>()
        signParams["account"] = payload.optString("account")
        signParams["password"] = payload.optString("password")
        signParams["nonce"] = nonce
        signParams["timestamp"] = timestamp
        // Keys are sorted (account, nonce, password, timestamp) and blank values are dropped. The
        // signed text looks like "account=A&nonce=N&password=H&timestamp=T&key=…", and its MD5 hex
        // is the sign header.
        val signString = signParams.keys
            .sorted()
            .mapNotNull { key -> signParams[key]?.takeIf { it.isNotBlank() }?.let { "$key=$it" } }
            .joinToString("&")
        return OnelapSignature(nonce, timestamp, "$signString&key=YOUR_ONELAP_SIGN_KEY".md5())
    }

    /**
     * Draws each character from a 62-character alphanumeric alphabet using SecureRandom.
     */
    private fun randomNonce(length: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
        return buildString(length) {
            repeat(length) {
                append(chars[random.nextInt(chars.length)])
            }
        }
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes.
     */
    private fun String.md5(): String = MessageDigest.getInstance("MD5")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * Blankness is checked before trimming, so " a " is returned as "a" and a value of only spaces
     * is skipped.
     */
    private fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }?.trim()

    /**
     * Reads the live snapshot from the repository state each time it is called, so a call made
     * after setStatus sees the update. Each platform has its own slot.
     */
    private fun status(): ConnectionStatus = when (platform) {
        ExternalPlatform.MageneChina -> repository.state.value.onelapStatus
        ExternalPlatform.Coros -> repository.state.value.corosStatus
        ExternalPlatform.IGPSPORT -> repository.state.value.igpsportStatus
        else -> error("Unsupported generic platform: ${platform.raw}")
    }

    /**
     * accessToken is required for a successful login. The other two fields are optional and fall
     * back elsewhere to the username or to nothing.
     */
    private data class PlatformLoginResult(
        val accessToken: String,
        val refreshToken: String? = null,
        val accountName: String? = null,
    )

    /**
     * Holds the values sent as the nonce, timestamp and sign headers of the web login request.
     */
    private data class OnelapSignature(
        val nonce: String,
        val timestamp: String,
        val sign: String,
    )

    /**
     * Fixed endpoints, headers and signing inputs. IGPSPORT_API_BASE_URL is built on
     * IGPSPORT_API_ORIGIN, which igpsportServicePath relies on when it strips the origin.
     */
    private companion object {
        const val COROS_API_BASE_URL = "https://teamcnapi.coros.com"
        const val COROS_WEB_BASE_URL = "https://t.coros.com"
        /**
         * This is the bcrypt log-round count, so each Coros login hashes with 2^10 rounds.
         */
        const val COROS_BCRYPT_COST = 10
        const val COROS_ACCEPT_LANGUAGE = "zh-CN,zh;q=0.9"
        const val COROS_WEB_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36"
        const val ONELAP_WEB_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36"
        const val IGPSPORT_API_ORIGIN = "https://prod.zh.igpsport.com"
        const val IGPSPORT_API_BASE_URL = "$IGPSPORT_API_ORIGIN/service"
        const val IGPSPORT_WEB_BASE_URL = "https://app.igpsport.cn"
        const val IGPSPORT_WEB_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36"
        const val IGPSPORT_APP_VERSION = "8.07.08"
        const val IGPSPORT_ACCEPT_LANGUAGE = "zh-Hans"
        const val IGPSPORT_ACCESS_KEY = "YOUR_IGPSPORT_ACCESS_KEY"
        const val IGPSPORT_SIGNATURE_SECRET = "YOUR_IGPSPORT_SIGNATURE_SECRET"
        const val IGPSPORT_WEB_APP_ID = "YOUR_IGPSPORT_APP_ID"
        /**
         * Parses full date-time text such as "yyyy-MM-dd HH:mm:ss" with no zone;
         * mapOnelapWebRecord supplies Asia/Shanghai.
         */
        val ONELAP_WEB_DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        /**
         * Parses dot-separated dates only, which is why IGPSPORT start times carry no time of day.
         */
        val IGPSPORT_DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd")
    }
}
