package com.dorsator.vabridge.services

import android.net.Uri
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import java.util.Base64
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request

class StravaService(
    private val repository: AppRepository,
    private val http: OkHttpClient,
    private val diagnostics: DiagnosticLogger,
) : FitImportService {
    // Downloads the Magene China FIT file through the app route, falling back to the web route.
    private suspend fun prepareOnelapUploadFile(activity: ActivityRecord): UploadFile {
        return onelapDownloadWithFallback(
            {
                diagnostics.record("magene_china.download_started", mapOf("route" to "app"))
                try {
                    val credentials = repository.loadCredentials(ExternalPlatform.MageneChina)
                        ?: error("")
                    val download = OnelapAppDownload(http, diagnostics).download(activity.sourceID, credentials)
                    if (!FitCoordinateTransform.looksLikeFit(download.bytes)) {
                        error("")
                    }
                    val repairedBytes = FitCoordinateTransform.repairMageneIfNeeded(
                        download.bytes,
                        repository.state.value.onelapCoordinateTransformMode,
                    )
                    diagnostics.record("magene_china.download_succeeded", mapOf("route" to "app"))
                    UploadFile(
                        download.name,
                        download.contentType ?: "application/octet-stream",
                        "",
                        repairedBytes,
                    )
                } catch (error: Exception) {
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
        val fileName = fileNameFromContentDisposition(download.contentDisposition)
            ?: resolvedKey.substringAfterLast('/').takeIf { it.endsWith("", ignoreCase = true) }
            ?: "magene-${activity.sourceID}"
        return UploadFile(
            fileName,
            download.contentType ?: "application/octet-stream",
            "",
            repairedBytes,
        )
    }

    companion object {
        val SCOPES = listOf("read,activity:read_all,activity:write")

        fun backendUrl(path: String): String {
            return "https://api.backend.example".trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())
        }
    }
}
