package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.HomeNotice
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class HomeNoticeService(
    private val http: OkHttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun fetchActiveNotice(): HomeNotice? {
        // Throws IOException on network failure or any non-2xx status.
        val body = http.awaitBackend("/api/app/home-notice?platform=android")
        val activeNotice = json
            .decodeFromString<HomeNoticeEnvelope>(body)
            .data
            .activeNotice

        // A notice that isn't displayable is returned as null, same as having none.
        return activeNotice?.takeIf { it.isDisplayable }
    }
}
