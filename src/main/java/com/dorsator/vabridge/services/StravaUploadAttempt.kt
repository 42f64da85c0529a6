/*
 * Runs one Strava upload HTTP request, increases the shared attempt counter and records a
 * diagnostic event for either a transport failure or a response. The counter is an IntRef, so
 * repeated calls with the same ref, such as a retry after a token refresh, number their events 1,
 * 2 and so on. A non-2xx status throws HttpStatusException after logging, and
 * withStravaUnauthorizedRetry catches that type when the status is 401.
 */
package com.dorsator.vabridge.services

import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Request

internal suspend fun stravaUploadAttempt(
    attempt: Ref.IntRef,
    service: StravaService,
    buildRequest: (String) -> Request,
    operation: String,
    accessToken: String,
): String {
    attempt.element += 1
    val result = try {
        service.http.awaitStringResult(buildRequest(accessToken))
    } catch (error: IOException) {
        service.diagnostics.record(
            "strava.upload_http_failed",
            mapOf(
                "operation" to operation,
                "attempt" to attempt.element,
                "failure_category" to safeStravaUploadFailureCategory(error),
                "error_class" to error.javaClass.simpleName,
            ),
        )
        throw error
    }
    service.diagnostics.record(
        "strava.upload_http_result",
        mapOf(
            "operation" to operation,
            "attempt" to attempt.element,
            "status_code" to result.statusCode,
            "content_type" to result.contentType?.substringBefore(';'),
            "response_body_bytes" to result.body.toByteArray(Charsets.UTF_8).size,
        ),
    )
    // Logging happens before this check, so failed statuses are also recorded with their status
    // code and body size.
    if (result.statusCode !in 200..299) {
        throw HttpStatusException(result.statusCode, result.body, "HTTP ${result.statusCode}")
    }
    return result.body
}
