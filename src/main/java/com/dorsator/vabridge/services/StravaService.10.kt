package com.dorsator.vabridge.services

import android.net.Uri
import com.dorsator.vabridge.data.FitImportService
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class StravaService(private val http: OkHttpClient): FitImportService {

  companion object {
    private const val backendBaseUrl = "https://api.backend.example"

    fun backendUrl(path: String): String {
      return backendBaseUrl.trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())
    }
  }

  // Tries each endpoint in turn; if none yields a key, the last failure is rethrown.
  private suspend fun fetchOnelapWebDownloadKey(recordID: String, token: String): String? {
    var lastError: Throwable? = null
    for (candidatePath in listOf("analysis/${Uri.encode(recordID)}", "analysis/fit/${Uri.encode(recordID)}")) {
      val result = runCatching {
        fetchOnelapWebDownloadKeyFrom(candidatePath, recordID, token)
      }
      result.exceptionOrNull()?.let { lastError = it }
      val key = result.getOrNull()
      if (!key.isNullOrBlank()) {
        return key
      }
    }
    lastError?.let { throw it }
    return null
  }

  private suspend fun fetchOnelapWebDownloadKeyFrom(
    candidatePath: String,
    recordID: String,
    token: String
  ): String? {
    val request = Request.Builder()
      .url("https://otm.onelap.cn/api/otm/ride_record/$candidatePath")
      .header("Accept", "application/json, text/plain, */*")
      .header("Authorization", token)
      .header("Origin", "https://otm.onelap.cn")
      .header("Referer", "https://otm.onelap.cn/recordPage/details?id=$recordID")
      .header(
        "User-Agent",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36"
      )
      .build()

    val body = http.awaitString(request)
    val root = JSONObject(body)
    val code = when (val rawCode = root.opt("code")) {
      is Number -> rawCode.toInt()
      is String -> rawCode.toIntOrNull()
      else -> null
    }
    if (code != 200) {
      throw IllegalStateException(
        firstNonBlank(
          root.optNullableString("error"),
          root.optNullableString("message"),
          "迈金中国网页活动详情返回异常。"
        )
      )
    }
    return extractOnelapDownloadKey(root)
  }

  private fun extractOnelapDownloadKey(root: JSONObject): String? {
    val data = root.optJSONObject("data")
    val record = data?.optJSONObject("ridingRecord")
      ?: data?.optJSONObject("record")
      ?: data?.optJSONObject("detail")
      ?: data
      ?: root.optJSONObject("ridingRecord")
      ?: root.optJSONObject("record")
      ?: root.optJSONObject("detail")

    val dataString = (root.opt("data") as? String)?.takeIf { it.isNotBlank() }
    return firstNonBlank(
      record?.optNullableString(""),
      record?.optNullableString("fileKey"),
      record?.optNullableString("fileName"),
      record?.optNullableString("filename"),
      record?.optNullableString("file_name"),
      record?.optNullableString("url"),
      record?.optNullableString("name"),
      record?.optNullableString("fileAddr"),
      dataString,
      root.optNullableString(""),
      root.optNullableString("fileKey"),
      root.optNullableString("fileName"),
      root.optNullableString("filename"),
      root.optNullableString("file_name"),
      root.optNullableString("url"),
      root.optNullableString("name"),
      root.optNullableString("fileAddr")
    )
  }

  private fun fileNameFromContentDisposition(contentDisposition: String?): String? {
    val value = contentDisposition?.takeIf { it.isNotBlank() } ?: return null
    return listOf(
      Regex("filename\\*=utf-8''([^;]+)", RegexOption.IGNORE_CASE),
      Regex("filename=\"([^\"]+)\"", RegexOption.IGNORE_CASE),
      Regex("filename=([^;]+)", RegexOption.IGNORE_CASE)
    ).firstNotNullOfOrNull { pattern ->
      pattern.find(value)?.groupValues?.getOrNull(1)?.trim(*charArrayOf())?.let(Uri::decode)?.takeIf { it.isNotBlank() }
    }
  }

  private fun corosRequestBuilder(pathOrUrl: String, token: String? = null): Request.Builder {
    val url = if (pathOrUrl.startsWith("http", ignoreCase = true)) {
      pathOrUrl
    } else {
      ""+pathOrUrl
    }
    return Request.Builder()
      .url(url)
      .header("Accept", "application/json, text/plain, */*")
      .header("Accept-Language", "")
      .header("Origin", "https://t.coros.com")
      .header("Referer", "https://t.coros.com/")
      .header(
        "User-Agent",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36"
      )
      .apply {
        token?.takeIf { it.isNotBlank() }?.let { header("accesstoken", it) }
      }
  }

  private fun igpsportRequestBuilder(pathOrUrl: String, token: String? = null): Request.Builder {
    val url = if (pathOrUrl.startsWith("http", ignoreCase = true)) {
      pathOrUrl
    } else {
      "https://prod.zh.igpsport.com/service$pathOrUrl"
    }
    return Request.Builder()
      .url(url)
      .header("Accept", "application/json, text/plain, */*")
      .header("Accept-Language", "zh-Hans")
      .header("Origin", "https://app.igpsport.cn")
      .header("Referer", "https://app.igpsport.cn/")
      .header("Timezone", "Asia/Shanghai")
      .header("Qiwu-App-Version", "8.07.08")
      .header("X-Platform", "web")
      .header(
        "User-Agent",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36"
      )
      .apply {
        token?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
      }
  }

  private suspend fun Request.Builder.signedIgpsport(
    method: String,
    servicePath: String,
    body: String = ""
  ): Request.Builder {
    val timestamp = igpsportTimestamp()
    val nonce = UUID.randomUUID().toString()
    return this
      .header("X-Access-Key", "AKIDWebClient")
      .header("X-Timestamp", timestamp)
      .header("X-Nonce", nonce)
      .header(
        "X-Signature",
        igpsportSignature(
          method = method,
          servicePath = servicePath,
          timestamp = timestamp,
          nonce = nonce,
          bodyBytes = body.toByteArray(Charsets.UTF_8)
        )
      )
  }
}
