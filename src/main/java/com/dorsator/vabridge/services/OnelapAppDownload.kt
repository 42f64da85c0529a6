/*
 * Lists and downloads Magene rides through the Onelap app endpoints. Both activities and download
 * start with login, which posts the hashed password and reads a token from data, whether data is
 * an object or an array. appRequest then sends that token as the Authorization header. Listing
 * fetches pages of PAGE_SIZE until ActivityPageProgress says to stop and maps each row through
 * mapRecord. It then removes duplicates, keeps records inside the range and sorts them. The
 * top-level onelapDownloadWithFallback runs an app-route call and switches to a web-route call
 * when it fails.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ActivityType
import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Magene app route, tried before the web route: unsigned app endpoints on the Onelap hosts,
 * answering in the web route's JSON shapes. Each call logs in again; no token is kept.
 */
internal class OnelapAppDownload(
    private val http: OkHttpClient,
    private val diagnostics: DiagnosticLogger,
) {
    /**
     * Holds only the token string, which appRequest puts into the Authorization header as the
     * whole value, with no scheme prefix.
     */
    class Session(val token: String)
    /**
     * name is always magene-<sourceID>.fit here; contentType is the response's Content-Type header
     * and may be null.
     */
    class Download(val bytes: ByteArray, val name: String, val contentType: String?)

    suspend fun login(credentials: Credentials): Session {
        // Only the lowercase hex MD5 of the password is sent, as on the web route.
        val payload = JSONObject()
            .put("account", credentials.username.trim())
            .put("password", MessageDigest.getInstance("MD5").digest(credentials.password.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) })
        val request = Request.Builder()
            .url(ONELAP_APP_LOGIN_URL)
            .header("Accept", "application/json")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        /**
         * Non-2xx HTTP statuses throw HttpStatusException from awaitString. A 2xx body whose code
         * is not 200 throws IllegalStateException with the server's error text, or with this
         * fallback when that text is blank.
         */
        val json = JSONObject(http.awaitString(request)).requireOnelapSuccess("迈金 App 登录失败，请检查账号密码后重试。")
        /**
         * An array gives its first element. Any other type, or an empty array, leaves account null
         * and ends in the no-token exception below.
         */
        val account = when (val data = json.opt("data")) {
            is JSONArray -> data.optJSONObject(0)
            is JSONObject -> data
            else -> null
        }
        val token = account?.optString("token")?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("迈金 App 登录成功，但没有返回可用 token。")
        return Session(token)
    }

    /**
     * Fetches every page, not just those inside range. Date filtering happens only after the loop,
     * so a long history costs one request per page of 20.
     */
    suspend fun activities(range: DateRangeSelection, credentials: Credentials): List<ActivityRecord> {
        val token = login(credentials).token
        // The tracker receives each page in order, and only its consume result ends the loop.
        val progress = ActivityPageProgress("magene_china", diagnostics)
        val activities = mutableListOf<ActivityRecord>()
        var page = 1
        while (true) {
            // Checked before each page, so a cancelled sync stops between requests instead of
            // paging on.
            currentCoroutineContext().ensureActive()
            val request = appRequest("$ONELAP_APP_BASE_URL/ride_record/list?page=$page&limit=$PAGE_SIZE", token).get().build()
            val data = JSONObject(http.awaitString(request)).requireOnelapSuccess("迈金 App 活动列表返回异常。")
                .optJSONObject("data") ?: JSONObject()
            val list = data.optJSONArray("list") ?: JSONArray()
            // Non-object entries are dropped here. recordCount below still uses the raw array
            // length, so those entries count toward the page size.
            val rows = List(list.length()) { list.optJSONObject(it) }.filterNotNull()
            // mapRecord returns null for rows without an id or a parsable start time, so
            // activities can grow by fewer than rows.size.
            activities += rows.mapNotNull(::mapRecord)
            // total comes from data.pagination.total and is accepted as a number or a numeric
            // string, otherwise null. Missing ids are passed as empty strings.
            val stop = progress.consume(
                records = rows.map { it.optString("id") },
                recordCount = list.length(),
                pageSize = PAGE_SIZE,
                total = data.optJSONObject("pagination")?.opt("total")?.toString()?.toIntOrNull(),
            )
            if (stop) break
            page += 1
        }
        // Same bounds as the web route: device-local midnights, end exclusive.
        val rangeStart = minOf(range.startDate, range.endDate).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        // minOf and maxOf swap a reversed selection. For a single-day range, rangeEnd is
        // rangeStart plus one day's seconds, usually 86,400, and until keeps that end out.
        val rangeEnd = maxOf(range.startDate, range.endDate).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        // distinctBy keeps the first record seen for each sourceID, meaning the copy from the
        // earliest page. Range filtering and newest-first sorting follow.
        return activities
            .distinctBy { it.sourceID }
            .filter { it.startTimeEpochSeconds in rangeStart until rangeEnd }
            .sortedWith(ActivityRecordStartTimeDescending())
    }

    /**
     * The file name magene-<sourceID>.fit matches the uploadFileName that mapRecord gives the same
     * ride.
     */
    suspend fun download(sourceID: String, credentials: Credentials): Download {
        val token = login(credentials).token
        // Non-2xx responses throw IOException from awaitBytesWithMetadata. A 2xx with an empty
        // body is rejected on the next line.
        val result = http.awaitBytesWithMetadata(appRequest("$ONELAP_APP_BASE_URL/ride_record/fit/$sourceID", token).get().build())
        if (result.bytes.isEmpty()) throw IllegalStateException("迈金 App FIT 下载返回了空文件。")
        return Download(result.bytes, "magene-$sourceID.fit", result.contentType)
    }

    /**
     * Returns a builder so each caller chooses the method; every app request carries the raw token
     * as the whole Authorization value.
     */
    private fun appRequest(url: String, token: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header("Accept", "application/json, application/octet-stream")
            .header("Authorization", token)

    /**
     * Returns null and logs a skip event when id is blank or start_riding_time does not parse.
     * Otherwise it builds a Ride record whose id is prefixed with mageneChina-.
     */
    private fun mapRecord(record: JSONObject): ActivityRecord? {
        val id = record.optString("id")
        val startText = record.optString("start_riding_time")
        val startEpoch = runCatching {
            // The server's wall-clock text is read as China time whatever the device zone, so
            // 08:00:00 maps to 00:00:00 UTC. Any parse failure, including the empty string from a
            // missing field, becomes null.
            LocalDateTime.parse(startText, DATE_FORMATTER).atZone(ZoneId.of("Asia/Shanghai")).toEpochSecond()
        }.getOrNull()
        // The !! on startEpoch below relies on this check, because onelapRecordSkipReason returns
        // invalid_start_time whenever startEpoch is null.
        onelapRecordSkipReason(id, startEpoch)?.let { reason ->
            diagnostics.record("magene_china.activity_record_skipped", mapOf("route" to "app", "reason" to reason))
            return null
        }
        return ActivityRecord(
            id = "mageneChina-$id",
            sourceID = id,
            source = ExternalPlatform.MageneChina,
            title = record.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: "$startText 骑行记录",
            type = ActivityType.Ride,
            originalTypeName = "骑行",
            startTimeEpochSeconds = startEpoch!!,
            distanceMeters = record.optDouble("distance_km", 0.0) * 1_000.0,
            durationSeconds = record.optDouble("time_seconds", 0.0).toLong(),
            uploadFileName = "magene-$id.fit",
        )
    }

    /**
     * The code may be a number or a numeric string; anything but 200 throws with the server's error.
     */
    private fun JSONObject.requireOnelapSuccess(fallback: String): JSONObject {
        // A code of 200, "200" or 200.0 passes. "abc", a missing code or any other type gives null
        // and fails.
        val code = when (val raw = opt("code")) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull()
            else -> null
        }
        // The server's error field is used when it is not blank; otherwise the caller's fallback
        // message is thrown.
        if (code != 200) throw IllegalStateException(optString("error").takeIf { it.isNotBlank() } ?: fallback)
        return this
    }

    private companion object {
        const val ONELAP_APP_LOGIN_URL = "https://www.onelap.cn/api/app/login"
        const val ONELAP_APP_BASE_URL = "https://otm.onelap.cn/api/app"
        /**
         * Sent as the limit query parameter and also passed to the progress tracker with every
         * page.
         */
        const val PAGE_SIZE = 20
        /**
         * Parses the space-separated form of start_riding_time. A T separator or missing seconds
         * fails, and that row is skipped.
         */
        val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

// Tries the app channel first and falls back to the web channel when it fails.
internal suspend fun <T> onelapDownloadWithFallback(
    app: suspend () -> T,
    web: suspend () -> T,
    onAppFailure: (Exception) -> Unit = {},
): T {
    // Fails at once if the coroutine is already cancelled, before any app request starts.
    currentCoroutineContext().ensureActive()
    return try {
        app()
    } catch (error: Exception) {
        // Cancellation never counts as an app failure, so it never starts the web route or calls
        // onAppFailure.
        if (error is CancellationException) throw error
        // If the scope was cancelled while the app call failed for another reason, this stops
        // before the web call.
        currentCoroutineContext().ensureActive()
        onAppFailure(error)
        try {
            web()
        } catch (fallbackError: Exception) {
            if (fallbackError is CancellationException) throw fallbackError
            currentCoroutineContext().ensureActive()
            // The combined IOException keeps the messages of both channels but only the web error
            // as its cause.
            throw IOException("迈金请求失败。App 通道：${error.message}；网页通道：${fallbackError.message}", fallbackError)
        }
    }
}

/**
 * Returns missing_id first for a null or blank id, then invalid_start_time for a null, zero or
 * negative time, and null when the record is usable.
 */
internal fun onelapRecordSkipReason(id: String?, startTime: Long?): String? {
    if (id.isNullOrBlank()) return "missing_id"
    if (startTime == null || startTime <= 0L) return "invalid_start_time"
    return null
}
