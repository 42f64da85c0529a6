package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.GarminPlatformConfig
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import com.dorsator.vabridge.data.FitImportUploadResult
import java.util.concurrent.CancellationException
import kotlin.text.trimEnd
import kotlin.text.trimStart
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class StravaService(
    private val repository: AppRepository,
    internal val http: OkHttpClient = OkHttpClient(),
) : FitImportService {
    companion object {
        fun backendUrl(path: String): String =
            "${"https://api.backend.example".trimEnd('/')}/${path.trimStart('/')}"

    }

    private suspend fun submitUpload(
        activity: ActivityRecord,
        file: UploadFile,
        targetAccountID: String,
        onReceiptReceived: (SyncResultItem) -> Unit,
    ): SyncResultItem {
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
        val submitted = try {
            parseUploadStatus(
                awaitStravaUploadApiString("upload_submit") { accessToken ->
                    requireUploadAccount(targetAccountID)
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
                accountID = targetAccountID,
            ).also { result -> onReceiptReceived(result) }
        }
        val receipt = SyncResultItem(
            activity = activity,
            status = SyncStatus.Submitted,
            message = "Strava 正在处理你的活动，请稍候。",
            uploadID = submitted.id,
            accountID = targetAccountID,
        )
        onReceiptReceived(receipt)
        return resolveUpload(activity, submitted, targetAccountID)
            .let { result -> result.copy(id = receipt.id, accountID = targetAccountID) }
    }

    override suspend fun authorizeImportedFIT() {
        val authorization = authorizeSync(activityCount = 1)
        check(authorization.allowed) { authorization.message }
    }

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
            message = submitted.error,
        )
    }

    override suspend fun checkImportedFITUpload(uploadID: Long): FitImportUploadResult {
        if (uploadID <= 0) throw IllegalArgumentException("Invalid Strava upload ID.")
        val status = parseUploadStatus(
            awaitStravaUploadApiString("fit_import_status") { accessToken ->
                importedFITStatusRequest(uploadID, accessToken)
            },
        )
        return FitImportUploadResult(
            uploadID = status.id ?: uploadID,
            activityID = status.activityID,
            message = status.error,
        )
    }

    override suspend fun reportImportedFITSuccess() {
        val authorization = repository.state.value.stravaAuthState.backendSessionToken.orEmpty()
        if (authorization.isBlank()) throw IllegalStateException("Strava 授权状态不可用，请重新连接 Strava。")
        reportSyncSuccess(successfulActivityCount = 1)
    }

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
            awaitGarminResponse(http, request, emptyList())
        }.getOrNull() ?: return null
        return if (response.code in 200..299) {
            extractGarminCsrfTokenForUpload(response.body)
        } else {
            null
        }
    }

}
