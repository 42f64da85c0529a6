package com.dorsator.vabridge.services

import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportService
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class StravaService(
    private val repository: AppRepository
) : FitImportService {
    internal val http = OkHttpClient()

    // ── Connection session ────────────────────────────────────────────────────
    private suspend fun awaitConnectionSessionPostWithRefreshRetry(
        body: JSONObject,
        path: String,
        sessionToken: String
    ): String {
        // A successful first attempt returns from inside the try. A 401 is kept as the value of
        // the try so it can be rethrown if no token is left after the refresh. Any other
        // IOException propagates without a refresh.
        val failure = try {
            return awaitBackendString(http, path) { url ->
                connectionSessionPostRequest(url, body, sessionToken)
            }
        } catch (error: IOException) {
            if (!isConnectionSessionUnauthorized(error)) throw error
            refreshBackendSessionForSync(sessionToken)
            error
        }

        // Only retry with a session token that is present after the refresh.
        val refreshedToken = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() }
            ?: throw failure
        // The retry is not caught, so a second 401 propagates and each call makes at most two
        // requests.
        return awaitBackendString(http, path) { url ->
            connectionSessionPostRequest(url, body, refreshedToken)
        }
    }

    private suspend fun awaitConnectionSessionGetWithRefreshRetry(path: String, sessionToken: String): String {
        val failure = try {
            return awaitBackendString(http, path) { url ->
                connectionSessionGetRequest(url, sessionToken)
            }
        } catch (error: IOException) {
            if (!isConnectionSessionUnauthorized(error)) throw error
            refreshBackendSessionForSync(sessionToken)
            error
        }

        // Mirror POST behavior: fail with the original error when no session token is left.
        val refreshedToken = repository.state.value.stravaAuthState.backendSessionToken
            ?.takeIf { it.isNotBlank() }
            ?: throw failure
        return awaitBackendString(http, path) { url ->
            connectionSessionGetRequest(url, refreshedToken)
        }
    }

    private fun connectionSessionPostRequest(
        url: String,
        body: JSONObject,
        sessionToken: String
    ): Request = Request.Builder()
        .url(url)
        .header("Content-Type", "application/json")
        .header("Authorization", "Bearer $sessionToken")
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    private fun connectionSessionGetRequest(
        url: String,
        sessionToken: String
    ): Request = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $sessionToken")
        .build()

    private suspend fun refreshBackendSessionForSync(rejectedSessionToken: String?) {
        // Skip the refresh when the rejected token has already been replaced.
        val currentState = repository.state.value.stravaAuthState
        val currentSessionToken = currentState.backendSessionToken?.takeIf { it.isNotBlank() }
        // A different non-blank token means the rejected token was already replaced, so the retry
        // uses it and does not refresh a second time.
        if (currentSessionToken != null && currentSessionToken != rejectedSessionToken) {
            return
        }
        try {
            resolveAccessToken(true, currentState.accessToken)
        } catch (error: Exception) {
            // Cancellation is rethrown unchanged so it never marks authorization invalid.
            if (error is CancellationException) throw error
            val failure = error.asStravaAuthorizationFailure()
            markStravaAuthorizationInvalid(failure)
            throw failure
        }
    }

    private fun isConnectionSessionUnauthorized(error: IOException): Boolean {
        // Only HTTP 401 triggers a refresh, and other status codes are not retried.
        return error is HttpStatusException && error.statusCode == 401
    }
}
