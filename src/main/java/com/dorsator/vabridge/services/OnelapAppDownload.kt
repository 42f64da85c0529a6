package com.dorsator.vabridge.services

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Tries the app channel first and falls back to the web channel when it fails.
internal suspend fun <T> onelapDownloadWithFallback(
    app: suspend () -> T,
    web: suspend () -> T,
    onAppFailure: (Exception) -> Unit = {},
): T {
    currentCoroutineContext().ensureActive()
    return try {
        app()
    } catch (error: Exception) {
        // Cancellation is rethrown unwrapped, so a cancelled job never falls back to the web
        // channel and is never reported as an IOException.
        if (error is CancellationException) throw error
        currentCoroutineContext().ensureActive()
        onAppFailure(error)
        try {
            web()
        } catch (fallbackError: Exception) {
            if (fallbackError is CancellationException) throw fallbackError
            currentCoroutineContext().ensureActive()
            throw IOException("迈金请求失败。App 通道：${error.message}；网页通道：${fallbackError.message}", fallbackError)
        }
    }
}

/**
 * Returns null for a usable record; otherwise a skip reason, e.g. a start time of 0 gives
 * "invalid_start_time".
 */
internal fun onelapRecordSkipReason(id: String?, startTime: Long?): String? {
    if (id.isNullOrBlank()) return "missing_id"
    if (startTime == null || startTime <= 0L) return "invalid_start_time"
    return null
}
