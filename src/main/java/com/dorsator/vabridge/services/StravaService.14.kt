package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ActivityType
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.data.FitImportService
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import java.time.Instant
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class StravaService(
    private val diagnostics: DiagnosticLogger = NoopDiagnosticLogger
) : FitImportService {
    private suspend fun uploadResult(activity: ActivityRecord, status: UploadStatus, targetAccountID: String): SyncResultItem? {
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
                .copy(stravaActivityId = status.activityID)
        }
        return null
    }

    private suspend fun applyUploadedActivitySportTypeIfNeeded(
        activity: ActivityRecord,
        activityID: Long,
        targetAccountID: String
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

    private fun stravaSportType(type: ActivityType): String? =
        when (type) {
            ActivityType.Ride -> "Ride"
            ActivityType.Run -> "Run"
            ActivityType.Walk -> "Walk"
            ActivityType.Hike -> "Hike"
            ActivityType.Swim -> "Swim"
            ActivityType.Workout, ActivityType.Other -> null
        }

    private fun parseUploadStatus(raw: String): UploadStatus {
        val json = JSONObject(raw)
        return UploadStatus(
            decodeStravaID(json.opt(""), json.opt("id_str")),
            json.optNullableString("status"),
            json.optNullableString("error"),
            decodeStravaID(json.opt("activity_id"))
        )
    }

    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }

    private fun JSONObject.optNonBlankString(vararg keys: String): String? {
        keys.forEach { key ->
            optNullableString(key)?.let { return it }
        }
        return null
    }

    private fun JSONObject.hasAny(vararg keys: String): Boolean =
        keys.any { key -> has(key) && !isNull(key) }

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
        return runCatching { Instant.parse(value).epochSecond }
            .recoverCatching { value.toLong() }
            .getOrNull()
    }

    private fun formattedAthleteName(athlete: JSONObject): String? {
        val first = athlete.optString("firstname").takeIf { it.isNotBlank() }
        val last = athlete.optString("lastname").takeIf { it.isNotBlank() }
        return listOfNotNull(first, last).joinToString(" ").takeIf { it.isNotBlank() }
            ?: athlete.optString("username").takeIf { it.isNotBlank() }
    }

    companion object {
        lateinit var SCOPES: List<String>

        fun backendUrl(path: String): String =
            "${"https://api.backend.example".trimEnd('/')}/${path.trimStart('/')}"
    }
}
