/*
 * Builds one shared HTTP client and one service object per external platform, plus helpers for
 * Strava upload, OAuth and token retry, error categories and suspending HTTP calls.
 * PlatformServices is created with a repository and a logger. serviceFor maps a platform to its
 * listing service, and close releases the WebView transport. The await* extensions turn OkHttp's
 * enqueue callbacks into suspend calls and differ in how they treat non-2xx responses.
 * awaitStringResult and awaitGarminResponse return any status, while awaitString, awaitBytes and
 * awaitBytesWithMetadata throw.
 */
package com.dorsator.vabridge.services

import android.content.Context
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.StravaAuthState
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import com.dorsator.vabridge.diagnostics.DiagnosticUploadService
import com.dorsator.vabridge.diagnostics.NoOpDiagnosticLogger
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class PlatformServices(
    context: Context,
    private val repository: AppRepository,
    diagnosticLogger: DiagnosticLogger = NoOpDiagnosticLogger,
) {
    /**
     * Every service here shares this client. Redirects are not followed, so 3xx responses reach
     * callers, and awaitGarminResponse exposes their Location header.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .build()

    private val garminInternationalWebTransport = GarminInternationalWebViewTransport(
        context = context,
        diagnostics = diagnosticLogger,
    )

    /**
     * Must be initialized before strava, because strava binds
     * garminInternational::downloadActivityArchive when it is constructed.
     */
    val garminInternational = GarminInternationalService(
        repository,
        garminInternationalWebTransport,
        diagnosticLogger,
    )
    val strava = StravaService(
        repository = repository,
        http = http,
        diagnostics = diagnosticLogger,
        garminInternationalArchiveDownloader = garminInternational::downloadActivityArchive,
    )
    internal val diagnostics = DiagnosticUploadService(http)
    val homeNotice = HomeNoticeService(http)
    val appUpdate = AppUpdateService(http)

    val garmin = GarminChinaService(repository, http, diagnosticLogger)
    /**
     * Only the Magene service gets the diagnostic logger; the Coros and IGPSPORT services are
     * built without one.
     */
    val onelap = GenericPlatformService(repository, ExternalPlatform.MageneChina, http, diagnosticLogger)
    val coros = GenericPlatformService(repository, ExternalPlatform.Coros, http)
    val igpsport = GenericPlatformService(repository, ExternalPlatform.IGPSPORT, http)

    /**
     * The when is exhaustive, so a new ExternalPlatform value will not compile until it is mapped
     * here. Strava has no PlatformService and returns null, which callers must handle.
     */
    fun serviceFor(platform: ExternalPlatform): PlatformService? {
        return when (platform) {
            ExternalPlatform.GarminChina -> garmin
            ExternalPlatform.GarminInternational -> garminInternational
            ExternalPlatform.MageneChina -> onelap
            ExternalPlatform.Coros -> coros
            ExternalPlatform.IGPSPORT -> igpsport
            ExternalPlatform.Strava -> null
        }
    }

    /**
     * Closes only the Garmin International WebView transport; the shared OkHttp client is not shut
     * down here.
     */
    fun close() {
        garminInternationalWebTransport.close()
    }
}

/**
 * Builds the multipart form for a FIT import with data_type fit, the external_id and the file
 * bytes. Empty bytes or a blank externalID throw IllegalArgumentException before anything is
 * built.
 */
fun importedFITMultipartBody(
    fileName: String,
    bytes: ByteArray,
    externalID: String
): MultipartBody {
    require(bytes.isNotEmpty()) { "FIT file is empty." }
    require(externalID.isNotBlank()) { "Missing FIT import task ID." }
    // Carriage returns, newlines, double quotes and backslashes would break the quoted filename in
    // the part's Content-Disposition header. Each becomes an underscore, so ride"1".fit becomes
    // ride_1_.fit.
    val safeName = fileName
        .replace('\r', '_')
        .replace('\n', '_')
        .replace('"', '_')
        .replace('\\', '_')
    return MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("data_type", "fit")
        .addFormDataPart("external_id", externalID)
        .addFormDataPart(
            "file",
            safeName,
            bytes.toRequestBody("application/octet-stream".toMediaType())
        )
        .build()
}

/**
 * Builds the GET that polls one Strava upload's status with a Bearer token; zero or negative IDs
 * throw IllegalArgumentException.
 */
fun importedFITStatusRequest(uploadID: Long, accessToken: String): Request {
    require(uploadID > 0) { "Invalid Strava upload ID." }
    return Request.Builder()
        .url("https://www.strava.com/api/v3/uploads/$uploadID")
        .header("Authorization", "Bearer $accessToken")
        .get()
        .build()
}

/**
 * Returns null when no OAuth flow is pending, and the callback is then ignored. Otherwise the
 * result always records the callback URL and time. shouldExchangeCode is true only when the state
 * matched, a code is present and no error was reported.
 */
fun evaluateStravaOAuthCallback(
    current: StravaAuthState,
    returnedState: String?,
    authorizationCode: String?,
    callbackUrl: String,
    errorDescription: String?,
    nowEpochSeconds: Long
): StravaOAuthCallbackDecision? {
    val pending = current.pendingOAuthState?.takeIf { it.isNotBlank() } ?: return null
    // On a mismatch the pending state and connection state stay unchanged, so a later callback
    // with the right state can still complete the flow.
    if (returnedState != pending) {
        return StravaOAuthCallbackDecision(
            state = current.copy(
                lastCallbackUrl = callbackUrl,
                lastErrorDescription = "OAuth state mismatch.",
                updatedAtEpochSeconds = nowEpochSeconds
            ),
            shouldExchangeCode = false
        )
    }

    val normalizedError = errorDescription?.takeIf(String::isNotBlank)
    // A code that arrives with an error description is discarded. A code plus access_denied
    // therefore gives Disconnected and no exchange.
    val validCode = authorizationCode?.takeIf(String::isNotBlank)?.takeIf { normalizedError == null }
    // pendingOAuthState is cleared on any matching callback, so replaying the same callback later
    // returns null.
    return StravaOAuthCallbackDecision(
        state = current.copy(
            connectionState = if (validCode == null) StravaConnectionState.Disconnected else StravaConnectionState.ReconnectRequired,
            pendingOAuthState = null,
            lastAuthorizationCode = validCode,
            lastCallbackUrl = callbackUrl,
            lastErrorDescription = normalizedError,
            updatedAtEpochSeconds = nowEpochSeconds
        ),
        shouldExchangeCode = validCode != null
    )
}

/**
 * True when the request had started and failed with something other than an HTTP status, an
 * authorization failure or cancellation, such as a network error. In that case the upload may or
 * may not have reached Strava.
 */
fun isUncertainStravaSubmission(
    requestStarted: Boolean,
    error: Throwable
): Boolean =
    requestStarted &&
        error !is HttpStatusException &&
        error !is StravaAuthorizationException &&
        error !is CancellationException

// Tokens that expire within the next five minutes are treated as stale.
fun isStravaAccessTokenFresh(
    expiresAtEpochSeconds: Long?,
    nowEpochSeconds: Long
): Boolean =
    expiresAtEpochSeconds != null && expiresAtEpochSeconds > nowEpochSeconds + 300L

// A 401 triggers one token refresh and a single retry; a second 401 marks the authorization invalid.
suspend fun <T> withStravaUnauthorizedRetry(
    resolveToken: suspend () -> String,
    refreshToken: suspend (String) -> String,
    request: suspend (String) -> T,
    onAuthorizationInvalid: (StravaAuthorizationException) -> Unit
): T {
    // Any failure to get a token, other than cancellation, is reported through
    // onAuthorizationInvalid and rethrown as StravaAuthorizationException.
    val currentToken = try {
        resolveToken()
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        val authorizationError = error.asStravaAuthorizationFailure()
        onAuthorizationInvalid(authorizationError)
        throw authorizationError
    }

    return try {
        request(currentToken)
    } catch (error: HttpStatusException) {
        // Only an HttpStatusException with status 401 leads to a refresh; other statuses and other
        // exception types from request propagate unchanged.
        if (error.statusCode != 401) throw error

        val refreshedToken = try {
            // refreshToken receives the token that got the 401. A failure here is reported and
            // converted the same way as a resolveToken failure.
            refreshToken(currentToken)
        } catch (refreshError: Exception) {
            if (refreshError is CancellationException) throw refreshError
            val authorizationError = refreshError.asStravaAuthorizationFailure()
            onAuthorizationInvalid(authorizationError)
            throw authorizationError
        }

        // The retry runs once at most. A non-401 failure here propagates as it is, without marking
        // the authorization invalid.
        try {
            request(refreshedToken)
        } catch (retryError: HttpStatusException) {
            if (retryError.statusCode != 401) throw retryError
            val authorizationError = StravaAuthorizationException(
                "Strava 授权已失效，请重新连接 Strava。",
                retryError
            )
            onAuthorizationInvalid(authorizationError)
            throw authorizationError
        }
    }
}

/**
 * An existing StravaAuthorizationException is returned as it is, so converting it again never
 * wraps it twice.
 */
fun Throwable.asStravaAuthorizationFailure(): StravaAuthorizationException =
    this as? StravaAuthorizationException
        ?: StravaAuthorizationException("Strava 授权已失效，请重新连接 Strava。", this)

/**
 * StravaAuthorizationException extends IOException, and SocketTimeoutException is an IOException,
 * so both must be matched before the IOException branch. Within HTTP statuses, 403 gives
 * authorization and 404 falls to remote_client_error.
 */
fun safeStravaUploadFailureCategory(error: Throwable): String = when (error) {
    is StravaAuthorizationException -> "authorization"
    is HttpStatusException -> when (error.statusCode) {
        401, 403 -> "authorization"
        408, 429 -> "rate_limit_or_timeout"
        in 400..499 -> "remote_client_error"
        in 500..599 -> "remote_server_error"
        else -> "remote_http_error"
    }
    is SocketTimeoutException -> "network_timeout"
    is IOException -> "network"
    is IllegalArgumentException -> "invalid_upload_data"
    is IllegalStateException -> "file_preparation_or_payload"
    else -> "unexpected"
}

/**
 * Resumes with the status, body and Content-Type for every response, 4xx and 5xx included; only
 * transport failures throw IOException.
 */
internal suspend fun OkHttpClient.awaitStringResult(
    request: Request
): HttpStringResult = suspendCoroutine { continuation ->
    newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // use closes the response once the body has been read, so the body is read only inside
            // this block.
            response.use {
                continuation.resume(
                    HttpStringResult(
                        statusCode = it.code,
                        body = it.body.string(),
                        contentType = it.header("Content-Type")
                    )
                )
            }
        }
    })
}

/**
 * A 2xx response resumes with the body. Otherwise the message is the JSON message field when
 * present, else HTTP code and body. A 404 with {"message":"gone"} gives gone, and a 500 with the
 * text oops gives HTTP 500: oops.
 */
internal suspend fun OkHttpClient.awaitString(request: Request): String = suspendCoroutine { continuation ->
    newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                val body = it.body.string()
                if (it.isSuccessful) {
                    continuation.resume(body)
                } else {
                    val message = runCatching { JSONObject(body).optString("message") }
                        .getOrNull()
                        ?.takeIf(String::isNotBlank)
                        ?: "HTTP ${it.code}: $body"
                    continuation.resumeWithException(
                        HttpStatusException(
                            statusCode = it.code,
                            responseBody = body,
                            message = message
                        )
                    )
                }
            }
        }
    })
}

/**
 * Turns path into a full URL through StravaService.backendUrl and lets buildRequest set the
 * method, headers and body.
 */
internal suspend fun OkHttpClient.awaitBackendString(
    path: String,
    buildRequest: (String) -> Request
): String = awaitString(buildRequest(StravaService.backendUrl(path)))

/**
 * Non-2xx responses become IOException carrying the status and at most 240 characters of the body
 * decoded as UTF-8, so a large error page stays out of the message.
 */
internal suspend fun OkHttpClient.awaitBytes(request: Request): ByteArray = suspendCoroutine { continuation ->
    newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                val bytes = it.body.bytes()
                if (it.isSuccessful) {
                    continuation.resume(bytes)
                } else {
                    continuation.resumeWithException(
                        IOException("HTTP ${it.code}: ${bytes.toString(Charsets.UTF_8).take(240)}")
                    )
                }
            }
        }
    })
}

/**
 * Uses the same error rule as awaitBytes. On success it also returns Content-Type,
 * Content-Disposition and the URL of the request that produced the response.
 */
internal suspend fun OkHttpClient.awaitBytesWithMetadata(request: Request): HttpBytesResult = suspendCoroutine { continuation ->
    newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                val bytes = it.body.bytes()
                if (it.isSuccessful) {
                    continuation.resume(
                        HttpBytesResult(
                            bytes = bytes,
                            contentType = it.header("Content-Type"),
                            contentDisposition = it.header("Content-Disposition"),
                            responseUrl = it.request.url.toString()
                        )
                    )
                } else {
                    continuation.resumeWithException(
                        IOException("HTTP ${it.code}: ${bytes.toString(Charsets.UTF_8).take(240)}")
                    )
                }
            }
        }
    })
}

/**
 * Returns every response, 3xx included, with Location and the parsed Set-Cookie values, so the
 * caller follows redirects and updates its cookie list itself.
 */
internal suspend fun OkHttpClient.awaitGarminResponse(
    request: Request,
    cookieJar: List<Cookie>
): GarminHttpResult = suspendCoroutine { continuation ->
    val activeRequest = request.newBuilder().run {
        // A Cookie header already on the request is kept. The jar is used only when that header is
        // absent or blank, and no header is added when no cookie matches.
        if (request.header("Cookie").isNullOrBlank()) {
            val requestCookie = garminCookieHeaderFor(
                url = request.url.toString(),
                cookies = cookieJar
            )
            if (requestCookie.isNotBlank()) header("Cookie", requestCookie) else this
        } else {
            this
        }
    }.build()

    newCall(activeRequest).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                continuation.resume(
                    GarminHttpResult(
                        statusCode = it.code,
                        body = it.body.string(),
                        contentType = it.header("Content-Type").orEmpty(),
                        finalUrl = it.request.url.toString(),
                        location = it.header("Location"),
                        setCookies = Cookie.parseAll(
                            it.request.url,
                            it.headers
                        )
                    )
                )
            }
        }
    })
}

/**
 * Builds a Cookie header value from cookies that match the URL and have not expired, longest path
 * first, then by name. a=1 on /sso and b=2 on / give a=1; b=2. An unparsable URL yields an empty
 * string.
 */
private fun garminCookieHeaderFor(
    url: String,
    cookies: List<Cookie>
): String {
    val httpUrl = url.toHttpUrlOrNull() ?: return ""
    return cookies
        .asSequence()
        .filter { cookie ->
            cookie.matches(httpUrl) && cookie.expiresAt > System.currentTimeMillis()
        }
        .sortedWith(
            compareByDescending<Cookie> { it.path.length }
                .thenBy { it.name }
        )
        .joinToString("; ") { "${it.name}=${it.value}" }
}
