package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.garminChinaConfigOrNull
import com.dorsator.vabridge.core.garminCsrfHeaders
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// This file shows part 11 of 15 of the class StravaService. This part holds the
// backend URL helper, the igpsport timestamp and request signing, the SHA-256 hex
// helper, and the Garmin upload preparation and Garmin China archive download.
// Members used here but declared in other parts:
//   val SCOPES: List<String>
//   private suspend fun resolveGarminCsrfTokenForUpload(cookieHeader: String, config: GarminPlatformConfig): String?
//   private class UploadFile(fileName: String, mimeType: String, dataType: String, bytes: ByteArray)
class StravaService(
    private val repository: AppRepository,
    private val http: OkHttpClient = OkHttpClient(),
    private val garminInternationalArchiveDownloader: suspend (String) -> ByteArray,
) : FitImportService {
    companion object {
        fun backendUrl(path: String): String =
            "https://api.sync-service.example".trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())
    }

    private suspend fun igpsportTimestamp(): String = runCatching {
        val request = Request.Builder()
            .url("https://prod.zh.igpsport.com/service/edge-core/api/public/timestamp")
            .header("Accept", "application/json, text/plain, */*")
            .header("Origin", "https://app.igpsport.cn")
            .header("Referer", "https://app.igpsport.cn/")
            .header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36")
            .build()
        val data = JSONObject(http.awaitString(request))
        if (data.optInt("code", -1) != 0) return@runCatching null
        data.optLong("data").takeIf { it > 0L }?.toString()
    }.getOrNull() ?: Instant.now().epochSecond.toString()

    private fun igpsportSignature(method: String, servicePath: String, timestamp: String, nonce: String, bodyBytes: ByteArray): String {
        val signString = listOf(
            method.uppercase(),
            servicePath,
            timestamp,
            nonce,
            sha256Hex(bodyBytes),
        ).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec("YOUR_IGPSPORT_SIGNING_SECRET".toByteArray(), "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal(signString.toByteArray()))
    }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }

    private suspend fun prepareGarminUploadFile(activity: ActivityRecord): UploadFile {
        val platformName = activity.source.displayName(ResolvedAppLanguage.ZhHans)
        val downloadedArchive = when (activity.source) {
            ExternalPlatform.GarminChina -> downloadGarminChinaActivityArchive(activity)
            ExternalPlatform.GarminInternational -> garminInternationalArchiveDownloader(activity.sourceID)
            else -> error("Unsupported Garmin platform: ${activity.source.raw}")
        }
        if (downloadedArchive.isEmpty()) {
            throw IllegalStateException("$platformName FIT 下载返回了空文件。")
        }
        val upload = runCatching {
            GarminZipUploadFileExtractor.extractPreferred(downloadedArchive)
        }.getOrNull() ?: throw IllegalStateException("$platformName")
        val coordinateTransformMode = when (activity.source) {
            ExternalPlatform.GarminChina -> repository.state.value.garminCoordinateTransformMode
            ExternalPlatform.GarminInternational -> repository.state.value.garminInternationalCoordinateTransformMode
            else -> GPSCoordinateTransformMode.NeverConvert
        }
        val preparedBytes = if (upload.dataType != "") {
            upload.bytes
        } else {
            try {
                FitCoordinateTransform.repairIfNeeded(upload.bytes, coordinateTransformMode)
            } catch (error: Throwable) {
                throw IllegalStateException("${error.message ?: ""}")
            }
        }
        val usableFileName = upload.fileName.takeIf { it.isNotBlank() }
            ?: "garmin-${activity.sourceID}.${upload.dataType}"
        return UploadFile(
            fileName = usableFileName,
            mimeType = upload.mimeType,
            dataType = upload.dataType,
            bytes = preparedBytes,
        )
    }

    private suspend fun downloadGarminChinaActivityArchive(activity: ActivityRecord): ByteArray {
        val config = checkNotNull(garminChinaConfigOrNull(activity.source)) {
            "Required value was null."
        }
        val status = repository.state.value.garminStatus
        val platformName = activity.source.displayName(ResolvedAppLanguage.ZhHans)
        val cookieHeader = status.accessToken.takeUnless(String?::isNullOrBlank)
            ?: throw IllegalStateException("$platformName")
        val csrfToken = status.refreshToken.takeUnless(String?::isNullOrBlank)
            ?: resolveGarminCsrfTokenForUpload(cookieHeader = cookieHeader, config = config)
            ?: throw IllegalStateException("$platformName")
        if (csrfToken != status.refreshToken) {
            repository.setStatus(activity.source, status.copy(refreshToken = csrfToken))
        }
        val request = Request.Builder()
            .url("${config.connectBaseUrl}/gc-api/download-service/files/activity/${activity.sourceID}")
            .header("Accept", "*/*")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; VaBridge) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36")
            .header("Accept-Language", config.acceptLanguage)
            .header("Referer", "${config.connectBaseUrl}/modern/activity/${activity.sourceID}")
            .header("", "")
            .header("Sec-Fetch-Site", "same-origin")
            .header("Cookie", cookieHeader)
            .apply {
                garminCsrfHeaders(csrfToken).forEach { (name, value) -> header(name, value) }
            }
            .build()
        val archiveBytes = http.awaitBytes(request)
        if (archiveBytes.isEmpty()) {
            throw IllegalStateException("$platformName FIT 下载返回了空文件。")
        }
        return archiveBytes
    }

}
