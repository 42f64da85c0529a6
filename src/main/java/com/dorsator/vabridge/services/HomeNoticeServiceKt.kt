package com.dorsator.vabridge.services

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private suspend fun OkHttpClient.await(request: Request): String =
    suspendCoroutine { continuation ->
        newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return below.
                response.use {
                    if (!it.isSuccessful) {
                        // Only the status code is reported; the error body is discarded.
                        continuation.resumeWithException(IOException("HTTP ${it.code}"))
                        return
                    }

                    // The body is read before use closes the response.
                    continuation.resume(it.body.string())
                }
            }
        })
    }

suspend fun OkHttpClient.awaitBackend(path: String): String =
    await(Request.Builder().url(StravaService.backendUrl(path)).header("Accept", "application/json").get().build())
