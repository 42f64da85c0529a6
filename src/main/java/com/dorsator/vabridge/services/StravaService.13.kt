package com.dorsator.vabridge.services

import android.content.Context
import com.dorsator.vabridge.BuildConfig
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.garminChinaConfigOrNull
import com.dorsator.vabridge.core.garminInternationalConfig
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.data.FitImportService
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import okhttp3.Request

class StravaService(
    context: Context,
    credentials: StravaCredentials? = null,
    downloader: ActivityFileDownloading = HttpActivityFileDownloader(),
    private val transport: SourceHttpTransport = OkHttpSourceHttpTransport(),
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    private val now: () -> Long = System::currentTimeMillis,
    diagnosticLogger: DiagnosticLogger = DiagnosticLogger.Noop
) : FitImportService {
    private val appContext = context.applicationContext
    private val store = StravaTokenStore(context.applicationContext)
    /**
     * Explicit credentials are used as given; only the build-config values are trimmed.
     */
    private val username = credentials?.username ?: BuildConfig.STRAVA_USERNAME.trim()
    private val password = credentials?.password ?: BuildConfig.STRAVA_PASSWORD.trim()
    private val downloader = downloader
    private val authMutex = Mutex()
    private val diagnostics = diagnosticLogger

    private fun extractGarminCsrfTokenForUpload(html: String): String? {
        val patterns = listOf(
            Regex("""<meta[^>]+name=["']csrf-token["'][^>]+content=["']([^"']+)["']""", RegexOption.IGNORE_CASE),
            Regex("""<meta[^>]+content=["']([^"']+)["'][^>]+name=["']csrf-token["']""", RegexOption.IGNORE_CASE)
        )
        // Two patterns cover either order of the name and content attributes. The first non-blank
        // trimmed match wins, and no match gives null.
        return patterns.firstNotNullOfOrNull { pattern -> pattern.find(html)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } }
    }

    private fun externalUploadID(activity: ActivityRecord): String = when (activity.source) {
        // This throws if no Garmin China config is present.
        ExternalPlatform.GarminChina -> checkNotNull(garminChinaConfigOrNull(activity.source)).uploadSourceKey + "-" + activity.sourceID
        ExternalPlatform.GarminInternational -> garminInternationalConfig.uploadSourceKey + "-" + activity.sourceID
        ExternalPlatform.MageneChina -> "onelap-cn-" + activity.sourceID
        ExternalPlatform.Coros -> "coros-cn-" + activity.sourceID
        ExternalPlatform.IGPSPORT -> "igpsport-" + activity.sourceID
        ExternalPlatform.Strava -> "strava-" + activity.sourceID
    }

    private fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }?.trim()

    private fun previewText(bytes: ByteArray): String {
        // Whitespace runs collapse to one space and only the first 400 characters are kept; a
        // blank body shows as "<empty>".
        val text = bytes.toString(Charsets.UTF_8).replace(Regex("""\s+"""), " ").take(400)
        return text.ifBlank { "<empty>" }
    }

    // Polls the upload status up to six times before reporting it as still processing.
    private suspend fun resolveUpload(
        activity: ActivityRecord,
        initial: UploadStatus,
        targetAccountID: String
    ): SyncResultItem {
        var current = initial
        // Each round checks the current status before waiting, so a finished initial status
        // returns with no delay. At most six polls run, 1200 ms apart, about 7.2 s of waiting in
        // all.
        repeat(6) { pollCount ->
            uploadResult(activity, current, targetAccountID)?.let {
                diagnostics.record(
                    "strava.upload_poll_completed",
                    mapOf(
                        "poll_count" to pollCount,
                        "final_status" to it.status.name.lowercase()
                    )
                )
                // The latest known id wins; the initial id is used only when none was seen.
                return it.copy(sourceID = current.id ?: initial.id)
            }
            val uploadId = current.id
            // Without an id there is nothing to poll, so the result is Submitted and carries no
            // sourceID.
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
                // Cancellation is rethrown so a cancelled coroutine is not reported as a Submitted
                // upload.
                if (error is CancellationException) throw error
                return SyncResultItem(
                    activity = activity,
                    status = SyncStatus.Submitted,
                    message = "文件已提交，上传状态暂时无法确认：${error.message}",
                    sourceID = uploadId,
                    isRateLimited = (error as? HttpStatusException)?.statusCode == 429
                )
            }
            // A poll response without an id keeps the known upload id, so the next poll and the
            // returned sourceID still point to the same upload.
            current = raw.copy(id = raw.id ?: uploadId)
        }
        // One last check runs on the status from the sixth poll, which the loop never checked.
        uploadResult(activity, current, targetAccountID)?.let {
            return it.copy(sourceID = current.id ?: initial.id)
        }
        val fallback = SyncResultItem(
            activity = activity,
            status = SyncStatus.Submitted,
            message = current.status ?: "已提交到 Strava，等待处理。",
            sourceID = current.id ?: initial.id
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

}

data class StravaCredentials(val username: String, val password: String)
