package com.dorsator.vabridge.services

import android.net.Uri
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class StravaService(
    private val repository: AppRepository,
    private val http: OkHttpClient = OkHttpClient()
) : FitImportService {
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
        val downloadListRequest = corosRequestBuilder(downloadListUrl, token)
            .post(ByteArray(0).toRequestBody(null))
            .build()

        val downloadListBody = http.awaitString(downloadListRequest)
        val downloadListJson = JSONObject(downloadListBody)
        val result = downloadListJson.optString("result")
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
        if (!FitCoordinateTransform.looksLikeFit(bytes)) {
            throw IllegalStateException("${previewText(bytes)}")
        }
        val uploadBytes = runCatching {
            FitCoordinateTransform.repairIfNeeded(bytes, repository.state.value.corosCoordinateTransformMode)
        }.getOrElse { error ->
            throw IllegalStateException(error.message ?: "")
        }

        val fileName = fileNameFromContentDisposition(fileResult.contentDisposition)
            ?: fileUrl.substringBefore('?').substringAfterLast('/')
                .takeIf { it.endsWith("", ignoreCase = true) }
            ?: activity.uploadFileName?.takeIf { it.endsWith("", ignoreCase = true) }
            ?: "coros-${activity.sourceID}"
        val mediaType = fileResult.contentType ?: "application/octet-stream"
        return UploadFile(fileName, mediaType, "", uploadBytes)
    }

    private suspend fun prepareIgpsportUploadFile(activity: ActivityRecord): UploadFile {
        val token = repository.state.value.igpsportStatus.accessToken
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("")
        val path = "/service/web-gateway/web-analyze/activity/getDownloadUrl/${activity.sourceID}"
        val downloadListRequest = signedIgpsport(
            igpsportRequestBuilder(path.removePrefix("/service"), token).get(),
            "GET",
            path
        ).build()

        val downloadListBody = http.awaitString(downloadListRequest)
        val downloadListJson = JSONObject(downloadListBody)
        val resultCode = downloadListJson.optInt("code", -1)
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
        return UploadFile(fileName, mediaType, "", uploadBytes)
    }

    companion object {
        // Joins the backend base address and a relative path with a single separator.
        fun backendUrl(path: String): String =
            "https://api.sync-backend.example".trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())
    }
}
