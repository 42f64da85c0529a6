package com.dorsator.vabridge.services

import android.net.Uri
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import okhttp3.Request

// This file holds a slice of the Strava sync service: fetching activities, starting
// an upload, and checking the status of a submitted upload. The members used here
// but declared in other slices are listed below.
//
// private suspend fun awaitStravaApiString(buildRequest: (String) -> Request): String
// private suspend fun awaitStravaUploadApiString(operation: String, buildRequest: (String) -> Request): String
// private fun parseActivities(raw: String): List<ActivityRecord>
// private suspend fun prepareUploadFile(activity: ActivityRecord): UploadFile
// private suspend fun submitUpload(activity: ActivityRecord, uploadFile: UploadFile, targetAccountID: String?, onReceipt: (SyncResultItem) -> Unit): SyncResultItem
// private suspend fun uploadResult(activity: ActivityRecord, status: UploadStatus, targetAccountID: String?): SyncResultItem?
// private fun parseUploadStatus(raw: String): UploadStatus
// private class UploadFile
// private class UploadStatus
class StravaService(
    private val repository: AppRepository,
    internal val diagnostics: DiagnosticLogger,
) : FitImportService {
    companion object {
        val SCOPES: List<String> = listOf(
            "read",
            "activity:read_all",
            "activity:write",
            "profile:read_all",
        )

        fun backendUrl(path: String): String {
            val root = "https://api.sync-backend.example".trimEnd(*charArrayOf())
            val relativePath = path.trimStart(*charArrayOf())
            return "$root/$relativePath"
        }
    }

    suspend fun fetchActivities(range: DateRangeSelection): List<ActivityRecord> {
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
        return runCatching {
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
                        errorMessage = null,
                        lastSyncEpochSecond = Instant.now().epochSecond,
                    )
                it.copy(stravaAuthState = state)
            }
        }.onFailure { error ->
            repository.update {
                val state =
                    it.stravaAuthState.copy(
                        errorMessage = error.message ?: "Failed to fetch Strava activities.",
                        lastSyncEpochSecond = Instant.now().epochSecond,
                    )
                it.copy(stravaAuthState = state)
            }
            if (error is CancellationException || error is StravaAuthorizationException) throw error
        }.getOrDefault(emptyList())
    }

    suspend fun upload(
        activity: ActivityRecord,
        existingStrava: List<ActivityRecord> = emptyList(),
        onReceipt: (SyncResultItem) -> Unit = {},
    ): SyncResultItem {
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
            requireUploadAccount(targetAccountID)
            submitUpload(activity, uploadFile, targetAccountID, onReceipt)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            diagnostics.record(
                "strava.sync_upload_failed",
                mapOf(
                    "failure_category" to error.safeStravaUploadFailureCategory(),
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

    private fun requireUploadAccount(targetAccountID: String?) {
        val currentAccountID = repository.state.value.stravaAuthState.athleteID
        if (targetAccountID.isNullOrBlank() || targetAccountID != currentAccountID) {
            throw IllegalStateException("Strava 账户已变更，请重新选择活动并开始同步。")
        }
    }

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
            val status = parseUploadStatus(body)
            val result = uploadResult(item.activity, status, item.targetAccountID)
                ?: item.copy(message = status.status ?: item.message)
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
}
