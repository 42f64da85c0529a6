/*
 * Sends a non-empty diagnostic log payload as an NDJSON POST with a bearer token and app and
 * device metadata in custom headers, then turns the reply into a DiagnosticUploadResult. upload
 * checks the payload, gets a request from buildRequest, suspends on the OkHttp asynchronous call
 * through awaitDiagnosticUpload, rejects non-2xx statuses, and reads the body with
 * parseSuccessfulResponse. buildRequest and parseSuccessfulResponse do no network work, so each
 * can be called on its own.
 */
package com.dorsator.vabridge.diagnostics

import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class DiagnosticUploadService(private val http: OkHttpClient) {
    suspend fun upload(
        payload: ByteArray,
        backendSessionToken: String,
        metadata: DiagnosticUploadMetadata
    ): DiagnosticUploadResult {
        // An empty payload throws IllegalArgumentException before any request is built; the upper
        // size bound is checked in buildRequest.
        require(payload.isNotEmpty()) { "There are no diagnostic logs to send." }
        val request = buildRequest(payload, backendSessionToken, metadata)
        val response = http.awaitDiagnosticUpload(request)
        // Any status outside 2xx, such as 401 or 500, becomes an IOException and the body is
        // ignored.
        if (response.statusCode !in 200..299) {
            throw IOException("Diagnostic log upload failed with HTTP ${response.statusCode}.")
        }
        return parseSuccessfulResponse(response.statusCode, response.body)
    }

    internal fun buildRequest(
        payload: ByteArray,
        backendSessionToken: String,
        metadata: DiagnosticUploadMetadata
    ): Request {
        require(payload.size <= DiagnosticLogStore.MAX_UPLOAD_BYTES) { "Diagnostic log exceeds the 2 MiB upload limit." }
        require(backendSessionToken.isNotBlank()) { "A backend connection session is required." }
        // linkedMapOf keeps insertion order, so headers are checked and added in this order and
        // the first blank one is the one reported. The athlete name is trimmed and percent-encoded
        // so non-ASCII letters become ASCII escapes in the header value, e.g. "José D" becomes
        // "Jos%C3%A9%20D".
        val headers = linkedMapOf(
            "X-VaBridge-Platform" to metadata.platform,
            "X-VaBridge-App-Version" to metadata.appVersion,
            "X-VaBridge-App-Build" to metadata.appBuild,
            "X-VaBridge-OS-Version" to metadata.osVersion,
            "X-VaBridge-Device-Model" to metadata.deviceModel,
            "X-VaBridge-Locale" to metadata.locale,
            "X-VaBridge-Installation-ID" to metadata.installationId,
            "X-VaBridge-Strava-Athlete-Name" to metadata.stravaAthleteName.percentEncodeUtf8()
        )
        // Every value must be non-blank, including the encoded athlete name, which is empty if the
        // name was only whitespace; a failure reads, for example, "X-VaBridge-Locale is required."
        headers.forEach { (name, value) -> require(value.isNotBlank()) { "$name is required." } }
        return Request.Builder()
            .url(UPLOAD_URL)
            .header("Authorization", "Bearer $backendSessionToken")
            .post(payload.toRequestBody(NDJSON_MEDIA_TYPE))
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()
    }

    /**
     * Body that is not a JSON object yields a result with both fields null rather than an error.
     * Fields are read from a "data" object when present, otherwise from the top level, with
     * snake_case keys tried before camelCase; e.g. {"data":{"stored_filename":"a.jsonl"}} gives
     * storedFilename "a.jsonl" and diagnosticId null.
     */
    internal fun parseSuccessfulResponse(statusCode: Int, body: String): DiagnosticUploadResult {
        val envelope = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        // If "data" exists but is not an object, the top-level object is used instead.
        val data = envelope?.get("data")?.let { runCatching { it.jsonObject }.getOrNull() } ?: envelope
        val storedFilename = data.stringValue("stored_filename") ?: data.stringValue("storedFilename")
        val diagnosticId = data.stringValue("diagnostic_id") ?: data.stringValue("diagnosticId")
        return DiagnosticUploadResult(statusCode, storedFilename, diagnosticId)
    }

    companion object {
        const val UPLOAD_URL = "https://api.sync-backend.example/api/me/diagnostics/logs"
        private val NDJSON_MEDIA_TYPE = "application/x-ndjson".toMediaType()
    }
}

private fun String.percentEncodeUtf8(): String =
    URLEncoder.encode(trim(), StandardCharsets.UTF_8.name()).replace("+", "%20")

private fun JsonObject?.stringValue(name: String): String? =
    this?.get(name)?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }?.trim()?.takeIf { it.isNotEmpty() }

private suspend fun OkHttpClient.awaitDiagnosticUpload(request: Request): DiagnosticUploadHttpResponse {
    return suspendCoroutine { continuation ->
        newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body string has been read or reading has
                // failed.
                response.use {
                    // Reading the body can fail; hand that failure to the caller instead of leaving it suspended.
                    continuation.resumeWith(runCatching { DiagnosticUploadHttpResponse(it.code, it.body.string()) })
                }
            }
        })
    }
}
