/*
 * Fetches the Android home notice from the backend and returns it only when it can be shown.
 * fetchActiveNotice calls awaitBackend, which builds a GET request that accepts JSON and passes it
 * to await. await turns OkHttp's callback into a suspending call. The JSON body is decoded with
 * unknown keys ignored, and the notice is then read from the envelope's data.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.HomeNotice
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HomeNoticeService(
    private val http: OkHttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun fetchActiveNotice(): HomeNotice? {
        val body = http.awaitBackend("/api/app/home-notice?platform=android")
        val activeNotice = json
            .decodeFromString<HomeNoticeEnvelope>(body)
            .data
            .activeNotice

        // A notice that is present but fails isDisplayable is returned as null, the same as no
        // notice.
        return activeNotice?.takeIf { it.isDisplayable }
    }
}

private suspend fun OkHttpClient.await(request: Request): String =
    suspendCoroutine { continuation ->
        newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A non-2xx status such as 404 fails as IOException("HTTP 404"), and use
                    // closes the response on both paths.
                    if (!it.isSuccessful) {
                        continuation.resumeWithException(IOException("HTTP ${it.code}"))
                        return
                    }

                    continuation.resume(it.body.string())
                }
            }
        })
    }

suspend fun OkHttpClient.awaitBackend(path: String): String =
    await(Request.Builder().url(StravaService.backendUrl(path)).header("Accept", "application/json").get().build())
