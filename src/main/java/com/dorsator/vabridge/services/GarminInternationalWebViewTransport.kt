/*
 * Sends HTTP requests to Garmin Connect from inside a WebView page. The page is either a login
 * WebView passed in by the caller or a hidden background WebView that this class creates and
 * keeps. fetch lets only one call run at a time through the gate, bounded by the request timeout,
 * and then does its work on the main thread. On the background path it first copies any missing
 * persisted cookies into CookieManager. It then loads the service page until a navigation
 * generation yields a CSRF verifier. Finally it injects a fetch script and polls it, first for
 * metadata and then for the body in chunks. pageReady links the WebViewClient callbacks to the
 * suspended readiness wait, and is keyed by generation so that callbacks from older page loads are
 * ignored.
 */
package com.dorsator.vabridge.services

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorsator.vabridge.core.GarminInternationalNavigationGenerationState
import com.dorsator.vabridge.core.GarminInternationalConfig
import com.dorsator.vabridge.core.hasReusableGarminSessionCookie
import com.dorsator.vabridge.core.mergeGarminCookieHeaders
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import com.dorsator.vabridge.diagnostics.NoOpDiagnosticLogger
import java.io.Closeable
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class GarminInternationalWebViewTransport(
    context: Context,
    private val diagnostics: DiagnosticLogger = NoOpDiagnosticLogger,
) : Closeable {
    private val applicationContext = context.applicationContext
    /**
     * Used to hand verifier completion from shouldInterceptRequest, which WebView calls off the
     * main thread, back to the main thread, and to destroy the WebView in close.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only one fetch runs at a time on this instance, so the single background WebView and the
     * single pageReady slot are never shared by two requests.
     */
    private val operationGate = GarminInternationalWebOperationGate()
    /**
     * Each page load takes a new generation from beginNavigation. Callbacks pass back the
     * generation their client was installed with, so isActive, captureVerifier and readyVerifier
     * can tell the current load apart from older ones.
     */
    private val navigationState = GarminInternationalNavigationGenerationState()
    /**
     * Created on the first background fetch and reused by later fetches until close.
     */
    private var backgroundWebView: WebView? = null
    /**
     * The single outstanding readiness wait. Callbacks complete it only when its generation equals
     * theirs.
     */
    private var pageReady: PendingPageReadiness? = null

    suspend fun fetch(
        request: GarminInternationalWebFetchRequest,
        persistedCookieHeader: String,
        preferredWebView: WebView? = null,
    ): GarminInternationalWebFetchResponse {
        // Runs before the try block, so a request rejected here propagates without a
        // web_transport_failed record.
        GarminInternationalWebFetchProtocol.validate(request)
        val browserContext = if (preferredWebView != null) "login" else "background"
        val startedAt = System.nanoTime()
        // Set before each step so that a failure record names the step that failed. Because it
        // starts as gate_wait, a timeout while waiting for the mutex is reported with that phase.
        var phase = "gate_wait"
        diagnostics.record(
            "garmin_international.web_transport_started",
            mapOf(
                "operation" to request.operation,
                "browser_context" to browserContext,
                "response_kind" to request.responseKind.name.lowercase(),
                "timeout_millis" to request.timeoutMillis,
            ),
        )
        return try {
            // The timeout covers waiting for the gate, cookie sync, page readiness, the fetch and
            // any authentication retry together.
            operationGate.run(request.timeoutMillis) {
                diagnostics.record(
                    "garmin_international.web_transport_gate_acquired",
                    mapOf(
                        "operation" to request.operation,
                        "browser_context" to browserContext,
                        "wait_millis" to elapsedMillis(startedAt),
                    ),
                )
                phase = "webview_context"
                // WebView and CookieManager work happens on the main thread; Main.immediate skips
                // a redispatch when the caller is already there.
                withContext(Dispatchers.Main.immediate) {
                    // This is read before obtainBackgroundWebView, which sets backgroundWebView,
                    // so "reused" is false only for the very first background fetch.
                    val isReusedContext = preferredWebView != null || backgroundWebView != null
                    val webView = preferredWebView ?: obtainBackgroundWebView()
                    diagnostics.record(
                        "garmin_international.webview_context_ready",
                        mapOf(
                            "browser_context" to browserContext,
                            "reused" to isReusedContext,
                        ),
                    )
                    // The login path skips cookie sync and verifier capture. The request keeps
                    // whatever csrfToken it already has, and the page must already show Connect.
                    if (preferredWebView != null) {
                        phase = "page_readiness"
                        ensureLoginConnectContext(webView)
                        phase = "api_fetch"
                        executeFetch(webView, request).withCookieSnapshot(currentCookieSnapshot())
                    } else {
                        phase = "cookie_sync"
                        // True only when cookies were injected; a true value forces a fresh page
                        // load so the page runs with those cookies.
                        val shouldReloadPage = synchronizeCookiesIfNeeded(persistedCookieHeader)
                        phase = "page_readiness"
                        // The returned verifier becomes the request's csrfToken.
                        var csrfToken = ensureBackgroundConnectContext(webView, shouldReloadPage)
                        phase = "api_fetch"
                        val firstResponse = executeFetch(
                            webView = webView,
                            request = request.copy(csrfToken = csrfToken),
                        )
                        // retryCount is fixed at 0, so at most one authentication retry happens per
                        // fetch.
                        if (GarminInternationalBackgroundSessionPolicy.shouldRetryAuthentication(
                                statusCode = firstResponse.statusCode,
                                retryCount = 0,
                            )
                        ) {
                            diagnostics.record(
                                "garmin_international.web_transport_authentication_retry",
                                mapOf(
                                    "operation" to request.operation,
                                    "browser_context" to browserContext,
                                ),
                            )
                            phase = "authentication_reload"
                            // forceReload skips any cached verifier and starts a new generation,
                            // so the retry uses a freshly captured token.
                            csrfToken = ensureBackgroundConnectContext(webView, forceReload = true)
                            phase = "authentication_retry"
                            executeFetch(webView, request.copy(csrfToken = csrfToken))
                                .withCookieSnapshot(currentCookieSnapshot())
                        } else {
                            // The cookie snapshot is taken after the fetch, so any cookies the
                            // page changed during the request are returned to the caller.
                            firstResponse.withCookieSnapshot(currentCookieSnapshot())
                        }
                    }
                }
            }.also { response ->
                val responseUri = Uri.parse(response.responseUrl)
                // This runs after operationGate.run has returned, so the completion record is
                // written outside the mutex and outside the timeout.
                diagnostics.record(
                    "garmin_international.web_transport_completed",
                    mapOf(
                        "operation" to request.operation,
                        "browser_context" to browserContext,
                        "status_code" to response.statusCode,
                        "content_type" to response.contentType.substringBefore(';'),
                        "response_host" to responseUri.host,
                        "response_path" to responseUri.path,
                        "redirected" to response.redirected,
                        "response_body_bytes" to response.body.size,
                        "elapsed_millis" to elapsedMillis(startedAt),
                    ),
                )
            }
        } catch (error: Exception) {
            // Logs the failure and then rethrows it. The TimeoutCancellationException from
            // withTimeout maps to "timeout", a transport exception supplies its own category, and
            // anything else, including an IllegalStateException from check, maps to "unexpected".
            diagnostics.record(
                "garmin_international.web_transport_failed",
                mapOf(
                    "operation" to request.operation,
                    "browser_context" to browserContext,
                    "failure_category" to when (error) {
                        is kotlinx.coroutines.TimeoutCancellationException -> "timeout"
                        is GarminInternationalWebTransportException -> error.category
                        else -> "unexpected"
                    },
                    "failure_phase" to phase,
                    "error_class" to error::class.java.simpleName,
                    "elapsed_millis" to elapsedMillis(startedAt),
                ),
            )
            throw error
        }
    }

    override fun close() {
        // Cancelling the deferred ends a readiness await that is still suspended.
        pageReady?.deferred?.cancel()
        pageReady = null
        // Returns early when no background WebView was ever created.
        val webView = backgroundWebView ?: return
        backgroundWebView = null
        // Teardown is posted to the main thread because close may be called from any thread.
        mainHandler.post {
            webView.stopLoading()
            webView.removeAllViews()
            webView.destroy()
        }
    }

    /**
     * Returns true only when at least one cookie was injected. The policy compares the merged
     * current snapshot with the persisted header and chooses which entries to add. Each chosen
     * entry is set on connectBaseUrl with Path=/ and Secure, and the store is flushed afterwards.
     */
    private suspend fun synchronizeCookiesIfNeeded(cookieHeader: String): Boolean {
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        val currentCookieHeader = currentCookieSnapshot(manager)
        val cookiesToInject = GarminInternationalBackgroundSessionPolicy.cookiesToInject(
            currentCookieHeader = currentCookieHeader,
            persistedCookieHeader = cookieHeader,
        )
        diagnostics.record(
            "garmin_international.background_cookie_sync_planned",
            mapOf(
                "current_entry_count" to cookieEntryCount(currentCookieHeader),
                "persisted_entry_count" to cookieEntryCount(cookieHeader),
                "injected_entry_count" to cookiesToInject.size,
                "current_reuse_hint" to hasReusableGarminSessionCookie(currentCookieHeader),
                "persisted_reuse_hint" to hasReusableGarminSessionCookie(cookieHeader),
            ),
        )
        // When there is nothing to inject, the current page and any verifier are kept.
        if (cookiesToInject.isEmpty()) {
            return false
        }

        // Each setCookie is awaited in turn, so every entry has been stored before flush runs.
        cookiesToInject.forEach { cookie ->
            setCookie(manager, "$cookie; Path=/; Secure")
        }
        manager.flush()
        diagnostics.record(
            "garmin_international.background_cookie_sync_completed",
            mapOf("injected_entry_count" to cookiesToInject.size),
        )
        return true
    }

    private suspend fun setCookie(manager: CookieManager, cookie: String) {
        // Resumes when the manager's callback fires; the success flag it receives is not passed
        // on.
        awaitGarminInternationalWebCallback<Unit> { callback ->
            manager.setCookie(GarminInternationalConfig.connectBaseUrl, cookie) { callback(Unit) }
        }
    }

    /**
     * Reads cookies for three URLs, because getCookie returns only the cookies that match each
     * URL's domain and path. The results are combined by mergeGarminCookieHeaders.
     */
    private fun currentCookieSnapshot(
        manager: CookieManager = CookieManager.getInstance(),
    ): String =
        mergeGarminCookieHeaders(
            listOf(
                manager.getCookie(GarminInternationalConfig.serviceUrl),
                manager.getCookie(GarminInternationalConfig.connectBaseUrl),
                manager.getCookie("${GarminInternationalConfig.connectBaseUrl}/gc-api/"),
            ),
        )

    private fun obtainBackgroundWebView(): WebView =
        backgroundWebView ?: WebView(applicationContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.userAgentString =
                "Mozilla/5.0 (Linux; Android 14; VaBridge) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36"
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }.also { webView ->
            backgroundWebView = webView
        }

    private fun installBackgroundWebViewClient(webView: WebView, generation: Long) {
        // A new client replaces the old one on every navigation, so every callback it receives
        // carries that navigation's generation.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                diagnostics.record(
                    "garmin_international.background_navigation_started",
                    navigationDetails(generation, url),
                )
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // The request is never changed: the override only reads headers and always returns
                // the default response.
                val response = super.shouldInterceptRequest(view, request)
                val host = request.url.host ?: return response
                if (!host.equals("connect.garmin.com", ignoreCase = true)) return response
                // Takes the first connect-csrf-token header, case-insensitively, trimmed and
                // non-empty. It is used only if navigationState accepts it for this generation;
                // otherwise the method returns with nothing else done.
                val verifier = request.requestHeaders.entries
                    .firstOrNull { it.key.equals("connect-csrf-token", ignoreCase = true) }
                    ?.value
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                    ?.takeIf { navigationState.captureVerifier(generation, it) }
                    ?: return response
                // This callback runs off the main thread, so reading pageReady and completing it
                // are posted to the main thread.
                mainHandler.post {
                    diagnostics.record(
                        "garmin_international.background_verifier_captured",
                        navigationDetails(generation, request.url.toString()),
                    )
                    completePageReadinessIfPossible(generation)
                }
                return response
            }

            override fun onPageFinished(view: WebView, url: String?) {
                diagnostics.record(
                    "garmin_international.background_navigation_completed",
                    navigationDetails(generation, url) + mapOf(
                        "connect_app" to GarminInternationalBackgroundSessionPolicy.isConnectAppUrl(url),
                        "sign_in" to isGarminSignInUrl(url),
                    ),
                )
                // A Connect app URL lets navigationState decide whether the page is now ready. A
                // sign-in host during the active generation fails the wait with the
                // "authentication" category instead.
                when {
                    GarminInternationalBackgroundSessionPolicy.isConnectAppUrl(url) ->
                        if (navigationState.onConnectAppFinished(generation, url)) {
                            completePageReadinessIfPossible(generation)
                        }
                    navigationState.isActive(generation) && isGarminSignInUrl(url) ->
                        pageReady?.takeIf { it.generation == generation }?.deferred?.completeExceptionally(
                            GarminInternationalWebTransportException(
                                category = "authentication",
                                message = "Garmin International sign-in is required.",
                            ),
                        )
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Errors from subresources or from superseded generations are ignored.
                if (!request.isForMainFrame || !navigationState.isActive(generation)) return
                diagnostics.record(
                    "garmin_international.background_navigation_failed",
                    navigationDetails(generation, request.url.toString()) + mapOf(
                        "error_code" to error.errorCode,
                    ),
                )
                // Fails only the wait that belongs to this generation; fetch reports the failure
                // with the "page_load" category.
                pageReady?.takeIf { it.generation == generation }?.deferred?.completeExceptionally(
                    GarminInternationalWebTransportException(
                        category = "page_load",
                        message = "Garmin International browser context failed to load.",
                    ),
                )
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                // HTTP errors are only logged. The wait goes on until a verifier arrives, another
                // failure occurs or the fetch times out.
                if (!request.isForMainFrame || !navigationState.isActive(generation)) return
                diagnostics.record(
                    "garmin_international.background_navigation_http_error",
                    navigationDetails(generation, request.url.toString()) + mapOf(
                        "status_code" to errorResponse.statusCode,
                    ),
                )
            }
        }
    }

    private fun ensureLoginConnectContext(webView: WebView) {
        // Fails at once with "page_context" if the login WebView is not on a Connect app URL;
        // nothing is awaited.
        if (!GarminInternationalBackgroundSessionPolicy.isConnectAppUrl(webView.url)) {
            throw GarminInternationalWebTransportException(
                category = "page_context",
                message = "Garmin International login has not reached Connect yet.",
            )
        }
    }

    private suspend fun ensureBackgroundConnectContext(
        webView: WebView,
        forceReload: Boolean,
    ): String {
        // Reuses a verifier that is already ready unless a reload is forced, so later fetches skip
        // the page load.
        navigationState.readyVerifier()?.takeIf { !forceReload }?.let {
            diagnostics.record("garmin_international.background_page_readiness_reused", emptyMap())
            return it
        }
        // Stops any load still running before a new generation starts, so the old navigation does
        // not keep going alongside the new one.
        webView.stopLoading()
        val generation = navigationState.beginNavigation()
        installBackgroundWebViewClient(webView, generation)
        val pending = CompletableDeferred<String>()
        val readiness = PendingPageReadiness(generation = generation, deferred = pending)
        // Registered before loadUrl so that callbacks from this load find the wait.
        pageReady = readiness
        val startedAt = System.nanoTime()
        diagnostics.record(
            "garmin_international.background_page_readiness_started",
            mapOf("generation" to generation, "force_reload" to forceReload),
        )
        try {
            webView.loadUrl(
                GarminInternationalConfig.serviceUrl,
                mapOf("Accept-Language" to GarminInternationalConfig.acceptLanguage),
            )
            // Suspends until a callback completes or fails the deferred. There is no separate
            // limit here; only the fetch timeout or close ends the wait otherwise.
            return pending.await().also {
                diagnostics.record(
                    "garmin_international.background_page_readiness_completed",
                    mapOf("generation" to generation, "elapsed_millis" to elapsedMillis(startedAt)),
                )
            }
        } finally {
            // The identity check leaves alone any readiness registered after this one.
            if (pageReady === readiness) {
                pageReady = null
            }
        }
    }

    private fun completePageReadinessIfPossible(generation: Long) {
        // Needs navigationState to report a verifier for this exact generation. Both the verifier
        // interceptor and onPageFinished call this, so whichever event makes the state ready
        // completes the wait. Completing an already completed deferred has no effect.
        val verifier = navigationState.readyVerifier(generation) ?: return
        pageReady?.takeIf { it.generation == generation }?.deferred?.complete(verifier)
    }

    private fun isGarminSignInUrl(url: String?): Boolean =
        runCatching {
            // Compares the URL's host with the SSO host, ignoring case. A null URL, a URL without
            // a host or an unparsable URL gives false.
            URI(url.orEmpty()).host.equals(URI(GarminInternationalConfig.ssoBaseUrl).host, ignoreCase = true)
        }.getOrDefault(false)

    private suspend fun executeFetch(
        webView: WebView,
        request: GarminInternationalWebFetchRequest,
    ): GarminInternationalWebFetchResponse {
        // The random id ties the poll, chunk and cleanup scripts to this one fetch; the metadata
        // must echo it back.
        val requestId = UUID.randomUUID().toString()
        val script = GarminInternationalWebFetchProtocol.fetchScript(request, requestId)
        diagnostics.record(
            "garmin_international.javascript_fetch_started",
            mapOf(
                "operation" to request.operation,
                "response_kind" to request.responseKind.name.lowercase(),
            ),
        )
        try {
            // Starts the page-side fetch; its outcome is collected by polling.
            webView.evaluateJavascript(script, null)
            val metadata = awaitMetadata(webView, requestId)
                ?: run {
                    diagnostics.record(
                        "garmin_international.javascript_fetch_failed",
                        mapOf("operation" to request.operation, "reason" to "poll_failed"),
                    )
                    throw GarminInternationalWebTransportException(
                        category = "javascript_fetch",
                        message = "Garmin International browser request failed.",
                    )
                }
            diagnostics.record(
                "garmin_international.javascript_fetch_completed",
                mapOf(
                    "operation" to request.operation,
                    "status_code" to metadata.statusCode,
                    "response_body_bytes" to metadata.bodyByteCount,
                ),
            )
            // A mismatched id throws a plain IllegalStateException, which fetch reports as
            // "unexpected".
            check(metadata.requestID == requestId) { "Garmin International response identity mismatch." }
            val body = readBody(webView, metadata)
            return GarminInternationalWebFetchResponse(
                statusCode = metadata.statusCode,
                contentType = metadata.contentType,
                responseUrl = metadata.responseUrl,
                redirected = metadata.redirected,
                body = body,
            )
        } finally {
            // Cleanup always runs, and its failure is swallowed so that it cannot replace the
            // fetch's own result or error.
            runCatching {
                evaluateJavascript(webView, GarminInternationalWebFetchProtocol.cleanupScript(requestId))
            }
        }
    }

    private suspend fun awaitMetadata(
        webView: WebView,
        requestId: String,
    ): GarminInternationalWebFetchMetadata? {
        // Polls every POLL_INTERVAL_MILLIS and returns null when the page reports failure. There
        // is no loop limit; the fetch timeout cancels the delay or the pending callback.
        while (true) {
            val result = GarminInternationalWebFetchProtocol.parsePollResult(
                evaluateJavascript(webView, GarminInternationalWebFetchProtocol.pollScript(requestId)),
            )
            if (result.failed) return null
            if (result.completed) {
                // A completed result must carry a metadata payload; checkNotNull throws if it is
                // missing.
                return GarminInternationalWebFetchProtocol.parseMetadataPayload(checkNotNull(result.metadataPayload))
            }
            delay(POLL_INTERVAL_MILLIS)
        }
    }

    private suspend fun readBody(
        webView: WebView,
        metadata: GarminInternationalWebFetchMetadata,
    ): ByteArray {
        // An empty body needs no chunk scripts.
        if (metadata.bodyByteCount == 0) return ByteArray(0)
        val body = ByteArray(metadata.bodyByteCount)
        var offset = 0
        while (offset < body.size) {
            // The body is transferred from the page in chunks of at most 48 KiB.
            val end = minOf(offset + GarminInternationalWebFetchProtocol.chunkByteCount, body.size)
            val chunk = GarminInternationalWebFetchProtocol.decodeChunk(
                evaluateJavascript(
                    webView,
                    GarminInternationalWebFetchProtocol.chunkScript(metadata.requestID, offset, end),
                ),
            )
            // A chunk that is too short or too long fails with "body_transfer" rather than leaving
            // a partly filled array.
            if (chunk.size != end - offset) {
                throw GarminInternationalWebTransportException(
                    category = "body_transfer",
                    message = "Garmin International response transfer was incomplete.",
                )
            }
            chunk.copyInto(body, destinationOffset = offset)
            offset = end
        }
        return body
    }

    private suspend fun evaluateJavascript(webView: WebView, script: String): String =
        awaitGarminInternationalWebCallback { callback ->
            webView.evaluateJavascript(script, callback)
        }

    private fun elapsedMillis(startedAt: Long): Long =
        (System.nanoTime() - startedAt) / 1_000_000L

    private fun cookieEntryCount(cookieHeader: String): Int =
        cookieHeader.split(';').count { entry ->
            val name = entry.substringBefore('=').trim()
            name.isNotEmpty() && entry.contains('=')
        }

    private fun navigationDetails(generation: Long, url: String?): Map<String, Any?> {
        // A null URL is parsed as empty, so host and path are logged as null.
        val uri = Uri.parse(url ?: "")
        return mapOf(
            "generation" to generation,
            "page_host" to uri.host,
            "page_path" to uri.path,
        )
    }

    private fun GarminInternationalWebFetchResponse.withCookieSnapshot(
        cookieSnapshot: String,
    ): GarminInternationalWebFetchResponse = copy(
        cookieHeader = cookieSnapshot.takeIf(String::isNotBlank),
    )

    /**
     * Pairs the readiness wait with the generation whose callbacks may complete it.
     */
    private data class PendingPageReadiness(
        val generation: Long,
        val deferred: CompletableDeferred<String>,
    )

    private companion object {
        const val POLL_INTERVAL_MILLIS = 100L
    }
}

// Suspends until the registered callback delivers a value; an exception thrown while
// registering resumes the caller with that exception instead.
internal suspend fun <T> awaitGarminInternationalWebCallback(
    register: ((T) -> Unit) -> Unit,
): T = suspendCancellableCoroutine { continuation ->
    try {
        register { value ->
            if (continuation.isActive) {
                continuation.resume(value)
            }
        }
    } catch (e: Exception) {
        // An exception thrown while registering is passed on only if the caller is still waiting.
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }
}
