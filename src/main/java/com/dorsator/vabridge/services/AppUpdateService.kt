package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.AppUpdateInfo
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Asks the app backend (the same one as HomeNoticeService) for the latest Android release; null
 * when that release is not newer than the running version.
 */
class AppUpdateService(private val http: OkHttpClient) {
    suspend fun fetchAvailableUpdate(currentVersion: String): AppUpdateInfo? {
        val root = JSONObject(http.awaitBackend("/api/app/update?platform=android"))
        val data = root.optJSONObject("data") ?: root
        val latestVersion = data.optString("latest_version").ifBlank { return null }
        val downloadUrl = data.optString("download_url").ifBlank { return null }
        if (!isNewer(latestVersion, currentVersion)) return null
        return AppUpdateInfo(latestVersion, downloadUrl, data.optString("release_url").ifBlank { null })
    }

    // Missing trailing components count as 0, so "2.1" equals "2.1.0".
    private fun isNewer(latest: String, current: String): Boolean {
        val latestParts = Regex("\\d+").findAll(latest).map { it.value.toInt() }.toList()
        val currentParts = Regex("\\d+").findAll(current).map { it.value.toInt() }.toList()
        for (index in 0 until maxOf(latestParts.size, currentParts.size)) {
            val difference = latestParts.getOrElse(index) { 0 } - currentParts.getOrElse(index) { 0 }
            if (difference != 0) return difference > 0
        }
        return false
    }
}
