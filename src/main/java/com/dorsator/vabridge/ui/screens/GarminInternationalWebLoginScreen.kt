/*
 * Hosts an in-app browser where the user signs in to Garmin International by hand, then collects
 * the resulting web cookies and the Connect request verifier header and hands them to the view
 * model for validation. A navigation generation from GarminInternationalNavigationGenerationState
 * binds each WebViewClient to one page load, and the guards check that generation so callbacks
 * from an earlier page can be ignored. Capture runs automatically once a verifier is ready and a
 * reusable session cookie exists, or by hand from the button. Both paths go through saveSession,
 * which closes the screen on success and re-arms auto-capture on failure. Before each sign-in
 * load, a locale cookie and an Accept-Language header are set so the pages match the app language.
 */
package com.dorsator.vabridge.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dorsator.vabridge.core.GarminInternationalNavigationGenerationState
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.GarminInternationalConfig
import com.dorsator.vabridge.core.hasReusableGarminSessionCookie
import com.dorsator.vabridge.core.isGarminInternationalConnectAppUrl
import com.dorsator.vabridge.core.mergeGarminCookieHeaders
import com.dorsator.vabridge.ui.VaBridgeColors
import com.dorsator.vabridge.ui.VaBridgeViewModel
import com.dorsator.vabridge.ui.pageBackground
import com.dorsator.vabridge.ui.PrimaryButton
import com.dorsator.vabridge.ui.SecondaryButton
import com.dorsator.vabridge.ui.VaBridgeCard

@Composable
fun GarminInternationalWebLoginScreen(
    language: ResolvedAppLanguage,
    viewModel: VaBridgeViewModel,
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val config = GarminInternationalConfig
    val webLanguage = garminInternationalWebLanguage(language)
    val signInUrl = config.signInUrl(webLanguage.locale)
    // Starts at the sign-in URL and is updated on page start and finish; used for telemetry page
    // kinds, for the cookie lookup, and as the fallback when a callback or the WebView gives a
    // null URL.
    var currentUrl by remember { mutableStateOf(signInUrl) }
    var csrfToken by remember { mutableStateOf<String?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    // Blocks a second automatic save within one navigation; cleared on page start, on a failed
    // validation, on reload and on a language change, so capture can run again.
    var hasAutoCaptured by remember { mutableStateOf(false) }
    var saveMessage by remember { mutableStateOf<String?>(null) }
    // Kept in state so saveSession and the Reload button can reach the WebView built inside the
    // AndroidView factory; it stays null until that factory runs.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Remembered so the generation counter and captured verifiers survive recomposition; every
    // client and auto-capture check reads this one instance.
    val navigationState = remember { GarminInternationalNavigationGenerationState() }

    // confirmedByWebView defaults to the automatic flag, so automatic captures count as confirmed,
    // while the manual button passes whether the current page is a Connect app URL.
    fun saveSession(webSession: String, requestVerifier: String?, automatic: Boolean, confirmedByWebView: Boolean = automatic) {
        viewModel.recordGarminInternationalWebEvent(
            "validation_requested",
            mapOf(
                "trigger" to if (automatic) "automatic" else "manual",
                "page_kind" to garminInternationalPageKind(currentUrl),
                "web_session_present" to webSession.isNotBlank(),
                "request_verifier_present" to !requestVerifier.isNullOrBlank()
            )
        )
        // Set before the asynchronous save so the button disables and maybeAutoCapture returns
        // early until the callback clears it.
        isSaving = true
        saveMessage = L10n.text(
            language,
            "正在验证佳明国际活动接口…",
            "Validating Garmin International activity access…"
        )
        viewModel.saveGarminInternationalWebSession(
            webSession,
            requestVerifier,
            confirmedByWebView,
            webView = webViewRef.value
        ) { succeeded, message ->
            viewModel.recordGarminInternationalWebEvent(
                "validation_completed",
                mapOf(
                    "succeeded" to succeeded,
                    "page_kind" to garminInternationalPageKind(currentUrl)
                )
            )
            isSaving = false
            saveMessage = if (succeeded) {
                L10n.text(
                    language,
                    "佳明国际登录和活动接口已验证。",
                    "Garmin International sign-in and activity access are verified."
                )
            } else {
                // A failure message from the view model takes precedence; the localized hint is
                // shown only when it gives none.
                message ?: L10n.text(
                    language,
                    "还没有拿到可用会话，请确认登录和真人验证已完成。",
                    "No reusable session yet. Please finish sign-in and the human verification first."
                )
            }
            // Success leaves the screen. Failure clears hasAutoCaptured so a later page finish or
            // verifier capture can try again automatically.
            if (succeeded) {
                onBack()
            } else {
                hasAutoCaptured = false
            }
        }
    }

    fun maybeAutoCapture(
        generation: Long,
        view: WebView
    ) {
        // Returns without saving unless navigationState yields a ready verifier for this
        // generation.
        val verifier = navigationState.readyVerifier(generation) ?: return
        // Prefers the WebView's live URL and falls back to the last recorded one when it is null.
        val cookies = garminInternationalCookieHeader(view.url ?: currentUrl)
        // All three conditions must pass: no save in flight, none already triggered for this
        // navigation, and a cookie header that hasReusableGarminSessionCookie accepts.
        if (isSaving || hasAutoCaptured || !hasReusableGarminSessionCookie(cookies)) return
        hasAutoCaptured = true
        saveSession(cookies, verifier, automatic = true)
    }

    fun installWebViewClient(
        view: WebView,
        generation: Long
    ) {
        // The generation passed in is captured by this client's closures, so every callback below
        // is tied to the navigation it was installed for.
        view.webViewClient = object : WebViewClient() {
            // Each navigation gets a new generation and a client bound to it.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Starts a new generation and swaps in a fresh client bound to it; later callbacks
                // still reaching this client carry the older number, which the isActive and
                // readyVerifier checks test against. Per-page state is reset so a verifier or
                // capture flag from the old page is not reused.
                val nextGeneration = navigationState.beginNavigation()
                currentUrl = url ?: currentUrl
                csrfToken = null
                hasAutoCaptured = false
                installWebViewClient(view, nextGeneration)
                super.onPageStarted(view, url, favicon)
            }

            // Picks up the Connect request verifier header sent by the web app.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // This callback runs on a WebView background thread, so it only reads the request;
                // state changes are posted to the UI thread below.
                val host = request.url.host
                // The header name is matched case-insensitively and its value trimmed; a missing
                // or blank value gives null and nothing is captured.
                val token = request.requestHeaders.entries
                    .firstOrNull { it.key.equals("connect-csrf-token", ignoreCase = true) }
                    ?.value
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                // Only requests to connect.garmin.com count, and only when navigationState accepts
                // the token for this generation.
                if (host.equals("connect.garmin.com", ignoreCase = true) && token != null &&
                    navigationState.captureVerifier(generation, token)
                ) {
                    view.post {
                        // Checked again on the UI thread because a new navigation may have started
                        // between interception and this posted block.
                        if (!navigationState.isActive(generation)) return@post
                        csrfToken = token
                        viewModel.recordGarminInternationalWebEvent(
                            "web_request_verifier_captured",
                            mapOf(
                                "page_kind" to garminInternationalPageKind(currentUrl),
                                "request_host" to host
                            )
                        )
                        maybeAutoCapture(generation, view)
                    }
                }
                // Returns the base result, so the request itself proceeds unchanged; the header is
                // only observed.
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Finish events from a client whose generation is no longer active are dropped
                // before they touch shared state.
                if (!navigationState.isActive(generation)) return
                currentUrl = url ?: currentUrl
                // Lets navigationState react to which URL this generation finished on, before the
                // verifier is read for telemetry and auto-capture.
                navigationState.onConnectAppFinished(generation, currentUrl)
                val cookies = garminInternationalCookieHeader(currentUrl)
                viewModel.recordGarminInternationalWebEvent(
                    "page_finished",
                    mapOf(
                        "page_kind" to garminInternationalPageKind(currentUrl),
                        "web_session_present" to cookies.isNotBlank(),
                        "request_verifier_present" to (navigationState.readyVerifier(generation) != null)
                    )
                )
                maybeAutoCapture(generation, view)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures of the active navigation are logged; subresource errors
                // such as images or scripts are ignored.
                if (request.isForMainFrame && navigationState.isActive(generation)) {
                    val requestUrl = request.url.toString()
                    viewModel.recordGarminInternationalWebEvent(
                        "page_failed",
                        mapOf(
                            "page_kind" to garminInternationalPageKind(requestUrl),
                            "error_code" to error.errorCode
                        )
                    )
                }
            }
        }
    }

    // Runs once when the screen enters composition; the matching "closed" event fires from
    // onDispose when it leaves.
    LaunchedEffect(Unit) {
        viewModel.recordGarminInternationalWebEvent("opened")
    }

    DisposableEffect(Unit) {
        onDispose {
            viewModel.recordGarminInternationalWebEvent("closed")
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .pageBackground()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(
            onClick = onBack,
            contentPadding = PaddingValues(0.dp)
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = Color.White
            )
            Spacer(Modifier.width(6.dp))
            Text(text = L10n.text(language, "佳明国际", "Garmin International"), color = Color.White)
        }

        Text(
            text = L10n.text(language, "手动登录佳明国际", "Manual Garmin International Sign-In"),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = L10n.text(
                language,
                "请在下方官方网页中手动完成 Cloudflare 真人验证和登录。",
                "Complete the Cloudflare human verification and sign-in below."
            ),
            color = Color.White.copy(alpha = 0.86f),
            style = MaterialTheme.typography.bodySmall
        )

        // weight(1f) gives the browser all the column height left after the header texts and the
        // bottom card.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = MaterialTheme.shapes.medium,
            color = Color.White
        ) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    if (view.tag != webLanguage) {
                        view.tag = webLanguage
                        currentUrl = signInUrl
                        hasAutoCaptured = false
                        saveMessage = null
                        loadGarminInternationalSignIn(view, signInUrl, webLanguage)
                    }
                },
                factory = { context ->
                    WebView(context).also { view ->
                        webViewRef.value = view
                        view.settings.apply {
                            // JavaScript and DOM storage are enabled so the sign-in and
                            // verification pages can run their scripts and keep web storage.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            cacheMode = WebSettings.LOAD_DEFAULT
                            userAgentString = "Mozilla/5.0 (Linux; Android 14; VaBridge) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36"
                        }
                        view.webChromeClient = WebChromeClient()
                        // The first client gets its generation before the first load, so callbacks
                        // of that load are already bound.
                        installWebViewClient(view, navigationState.beginNavigation())
                        // Third-party cookies are allowed for this view, alongside first-party
                        // ones, while the user moves through the sign-in pages.
                        CookieManager.getInstance().apply {
                            setAcceptCookie(true)
                            setAcceptThirdPartyCookies(view, true)
                        }
                        // The tag is set before loading so the first update pass sees a matching
                        // language and does not load the page a second time.
                        view.tag = webLanguage
                        loadGarminInternationalSignIn(view, signInUrl, webLanguage)
                    }
                },
                // The WebView goes with the screen, so its pages, scripts and requests stop too.
                onRelease = { view -> view.destroy() }
            )
        }

        VaBridgeCard {
            saveMessage?.let {
                Text(
                    text = it,
                    color = VaBridgeColors.cardTextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            PrimaryButton(
                text = if (isSaving) {
                    L10n.text(language, "正在验证…", "Validating…")
                } else {
                    L10n.text(language, "我已完成登录，验证会话", "I Finished Sign-In, Validate Session")
                },
                enabled = !isSaving,
                onClick = {
                    saveSession(
                        garminInternationalCookieHeader(currentUrl),
                        navigationState.readyVerifier(),
                        automatic = false,
                        confirmedByWebView = isGarminInternationalConnectAppUrl(currentUrl)
                    )
                }
            )
            SecondaryButton(
                text = L10n.text(language, "重新载入登录页", "Reload Sign-In Page"),
                onClick = {
                    hasAutoCaptured = false
                    saveMessage = null
                    webViewRef.value?.let { loadGarminInternationalSignIn(it, signInUrl, webLanguage) }
                }
            )
        }
    }
}

private fun loadGarminInternationalSignIn(
    webView: WebView,
    signInUrl: String,
    language: GarminInternationalWebLanguage
) {
    val config = GarminInternationalConfig
    val cookieManager = CookieManager.getInstance()
    // The same GarminUserPrefs locale cookie is written for both the Connect and SSO base URLs
    // before the load, so the first request to either host already carries it.
    val localeCookie = "GarminUserPrefs=${language.locale}; Path=/; Secure"
    cookieManager.setCookie(config.connectBaseUrl, localeCookie)
    cookieManager.setCookie(config.ssoBaseUrl, localeCookie)
    webView.loadUrl(
        signInUrl,
        mapOf("Accept-Language" to language.acceptLanguage)
    )
}

/**
 * Any Chinese app language maps to zh-CN with the header "zh-CN,zh;q=0.9"; every other language
 * maps to en-US.
 */
fun garminInternationalWebLanguage(language: ResolvedAppLanguage): GarminInternationalWebLanguage =
    if (language.isChinese) {
        GarminInternationalWebLanguage(locale = "zh-CN", acceptLanguage = "zh-CN,zh;q=0.9")
    } else {
        GarminInternationalWebLanguage(locale = "en-US", acceptLanguage = "en-US,en;q=0.9")
    }

/**
 * Classifies a URL for telemetry only. A URL that cannot be parsed gives "unknown", and a parsed
 * URL with no host falls through to "external_or_unknown".
 */
private fun garminInternationalPageKind(url: String): String {
    val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return "unknown"
    return when {
        // The app-path test must come before the plain host test. For example,
        // connect.garmin.com/modern/activities yields "connect_app", while
        // connect.garmin.com/signin yields "connect_other".
        parsed.host.equals("connect.garmin.com", ignoreCase = true) &&
            (parsed.path.orEmpty().startsWith("/app") || parsed.path.orEmpty().startsWith("/modern")) ->
            "connect_app"
        parsed.host.equals("connect.garmin.com", ignoreCase = true) -> "connect_other"
        parsed.host.equals("sso.garmin.com", ignoreCase = true) -> "sso"
        parsed.host?.endsWith("garmin.com", ignoreCase = true) == true -> "garmin_other"
        else -> "external_or_unknown"
    }
}

private fun garminInternationalCookieHeader(currentUrl: String): String {
    val config = GarminInternationalConfig
    val cookieManager = CookieManager.getInstance()
    // Flushes pending cookie writes to storage before reading, so the header reflects the cookies
    // just set by the pages.
    cookieManager.flush()
    // Cookies are scoped by host and path, so several Connect API paths plus the service and SSO
    // URLs are queried. distinct drops repeats, for example when the current URL equals the
    // Connect base URL. getCookie may return null for a URL with no cookies.
    val cookies = listOf(
        currentUrl,
        "${config.connectBaseUrl}/modern/currentuser-service/user/info",
        "${config.connectBaseUrl}/gc-api/userprofile-service/userprofile/userProfileBase",
        "${config.connectBaseUrl}/gc-api/activitylist-service/activities/search/activities",
        config.connectBaseUrl,
        config.serviceUrl,
        "${config.connectBaseUrl}/modern",
        config.ssoBaseUrl
    ).distinct().map { cookieManager.getCookie(it) }
    // The per-URL cookie strings, including any nulls, are combined into one header by
    // mergeGarminCookieHeaders.
    return mergeGarminCookieHeaders(cookies)
}
