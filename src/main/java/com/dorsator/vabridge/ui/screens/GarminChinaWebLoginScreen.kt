/*
 * Hosts a sign-in page inside a WebView so the user can log in to Garmin China by hand, then turns
 * the WebView's cookies and the page's csrf-token meta value into a session for
 * VaBridgeViewModel.saveGarminChinaWebSession. Each finished page updates currentUrl, reads the
 * token and logs a page_finished event. When the page sits under the Connect app paths and the
 * cookies pass hasReusableGarminSessionCookie, a save starts on its own; the primary button starts
 * one by hand. The hasAutoCaptured and isSaving flags keep one save at a time, and a successful
 * save leaves the screen through onBack.
 */
package com.dorsator.vabridge.ui.screens

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.garminChinaConfigOrNull
import com.dorsator.vabridge.core.hasReusableGarminSessionCookie
import com.dorsator.vabridge.core.mergeGarminCookieHeaders
import com.dorsator.vabridge.ui.PrimaryButton
import com.dorsator.vabridge.ui.SecondaryButton
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors
import com.dorsator.vabridge.ui.VaBridgeViewModel
import com.dorsator.vabridge.ui.pageBackground
import org.json.JSONTokener

/**
 * Set as the WebView's user agent string before the first load, so every request the embedded page
 * makes carries it.
 */
private const val GARMIN_CHINA_WEB_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 14; VaBridge) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36"

/**
 * Lays out header texts, the WebView filling the remaining height, and a card with the save status
 * and two buttons. The lint suppression covers enabling JavaScript, which the token lookup in
 * onPageFinished needs.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun GarminChinaWebLoginScreen(
    language: ResolvedAppLanguage,
    viewModel: VaBridgeViewModel,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    // Throws IllegalStateException during composition if GarminChina has no config, so every later
    // use of config is non-null; the helpers at the bottom repeat the same check.
    val config = checkNotNull(ExternalPlatform.GarminChina.garminChinaConfigOrNull())
    val signInUrl = config.signInUrl()
    // Starts at the sign-in URL and is replaced by each finished page's URL; both save paths, the
    // cookie lookup and every logged page_kind read it.
    var currentUrl by remember { mutableStateOf(signInUrl) }
    // Stays null until some page exposes a non-blank csrf-token meta value; after that it holds
    // the last such value across pages.
    var csrfToken by remember { mutableStateOf<String?>(null) }
    // Set when an automatic save starts so later page loads do not start another; cleared when
    // that save fails and by the reload button so capture can run again.
    var hasAutoCaptured by remember { mutableStateOf(false) }
    // True while any save, manual or automatic, is in flight; it disables the primary button and
    // blocks an automatic save from starting.
    var isSaving by remember { mutableStateOf(false) }
    var saveMessage by remember { mutableStateOf<String?>(null) }
    // Held so the reload button can reach the WebView built inside the AndroidView factory; it
    // stays null until the factory has run, and the button's safe call then does nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }

    // Keyed on Unit, so the opened event is logged once when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { viewModel.recordGarminChinaWebEvent("opened") }
    DisposableEffect(Unit) { onDispose { viewModel.recordGarminChinaWebEvent("closed") } }

    // Manual save path: reads cookies for the current page, logs the request with flags for cookie
    // and token presence, then calls the view model. Unlike the automatic path it runs without
    // checking for a reusable session cookie, and it passes its own Connect-app URL test instead
    // of a fixed true.
    fun saveSession() {
        // Read before the flags change, so the logged presence flags and the header passed to the
        // view model come from the same cookie snapshot.
        val cookieHeader = garminChinaCookieHeaderFromWebView(currentUrl)
        isSaving = true
        saveMessage = null
        viewModel.recordGarminChinaWebEvent(
            "validation_requested",
            mapOf(
                "trigger" to "manual",
                "page_kind" to garminChinaPageKind(currentUrl),
                "web_session_present" to cookieHeader.isNotBlank(),
                "request_verifier_present" to !csrfToken.isNullOrBlank(),
            ),
        )
        // The callback receives a success flag and an optional message; it clears isSaving,
        // re-enabling the button, and sets the status text shown in the card.
        viewModel.saveGarminChinaWebSession(cookieHeader, csrfToken, isGarminChinaConnectAppUrl(currentUrl), null) { saved, message ->
            viewModel.recordGarminChinaWebEvent(
                "validation_completed",
                mapOf("succeeded" to saved, "page_kind" to garminChinaPageKind(currentUrl)),
            )
            isSaving = false
            saveMessage = if (saved) {
                L10n.text(
                    language = language,
                    zh = "已保存这次佳明中国登录会话。",
                    en = "Saved this Garmin China web session.",
                )
            } else {
                // A message from the view model takes precedence over the generic hint.
                message ?: L10n.text(
                    language = language,
                    zh = "还没有拿到可用会话，请确认登录和验证码已完成。",
                    en = "No reusable session yet. Please finish sign-in and verification first.",
                )
            }
            // Leaves the screen only after a confirmed save; on failure the user stays on the page
            // to finish sign-in and retry.
            if (saved) onBack()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .pageBackground()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text(
                text = ExternalPlatform.GarminChina.displayName(language),
                color = Color.White,
            )
        }
        Text(
            text = L10n.text(
                language = language,
                zh = "手动登录佳明中国",
                en = "Manual Garmin China Sign-In",
            ),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = L10n.text(
                language = language,
                zh = "请在下方官方网页里完成登录和验证码。短信验证码页请勾选“记住此浏览器”。完成后应用会自动保存会话，也可以点底部按钮手动保存。",
                en = "Complete sign-in and verification on the official page below. On the SMS verification page, select \"Remember this browser\". VaBridge will save the session automatically, or you can save it manually with the button below.",
            ),
            color = Color.White.copy(alpha = 0.86f),
            style = MaterialTheme.typography.bodySmall,
        )

        // weight(1f) gives the WebView all height left after the texts and the card, so the
        // buttons stay on screen.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = MaterialTheme.shapes.medium,
            color = Color.White,
        ) {
            // The factory runs once: it configures the WebView, installs both clients, seeds
            // cookies and starts the first load. update is empty, so state changes never touch the
            // view after creation.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).also { view ->
                        webView = view
                        // JavaScript must be on for the csrf-token script run after each page
                        // finishes, besides the sign-in page's own scripts.
                        view.settings.javaScriptEnabled = true
                        view.settings.domStorageEnabled = true
                        view.settings.cacheMode = WebSettings.LOAD_DEFAULT
                        view.settings.userAgentString = GARMIN_CHINA_WEB_USER_AGENT
                        // A plain WebChromeClient is installed with no overrides.
                        view.webChromeClient = WebChromeClient()
                        view.webViewClient = object : WebViewClient() {
                            // Runs for each finished page: a null URL keeps the last known one,
                            // then the script returns the csrf-token meta content or an empty
                            // string when the tag is absent.
                            override fun onPageFinished(view: WebView, url: String?) {
                                currentUrl = url ?: currentUrl
                                view.evaluateJavascript(
                                    "(function(){var m=document.querySelector('meta[name=\"csrf-token\"]'); return m ? m.content : '';})()",
                                ) { raw ->
                                    // Keep the previous token when the page has no csrf meta tag.
                                    csrfToken = raw.decodeGarminChinaJavascriptString()?.takeIf { it.isNotBlank() } ?: csrfToken
                                    // Read inside the script callback, so the cookies include
                                    // those set by the finished page and csrfToken is already
                                    // updated for the logged flags.
                                    val cookieHeader = garminChinaCookieHeaderFromWebView(currentUrl)
                                    viewModel.recordGarminChinaWebEvent(
                                        "page_finished",
                                        mapOf(
                                            "page_kind" to garminChinaPageKind(currentUrl),
                                            "web_session_present" to cookieHeader.isNotBlank(),
                                            "request_verifier_present" to !csrfToken.isNullOrBlank(),
                                        ),
                                    )
                                    // Save automatically once the Connect app is reached with a usable session and no save
                                    // is running.
                                    if (!hasAutoCaptured && !isSaving &&
                                        isGarminChinaConnectAppUrl(currentUrl) &&
                                        hasReusableGarminSessionCookie(cookieHeader)
                                    ) {
                                        // Both flags are set before the asynchronous save begins,
                                        // so another page finishing meanwhile fails the check
                                        // above.
                                        hasAutoCaptured = true
                                        isSaving = true
                                        viewModel.recordGarminChinaWebEvent(
                                            "validation_requested",
                                            mapOf(
                                                "trigger" to "automatic",
                                                "page_kind" to garminChinaPageKind(currentUrl),
                                            ),
                                        )
                                        // This status shows while the automatic save runs and is
                                        // replaced by the callback's result text.
                                        saveMessage = L10n.text(
                                            language = language,
                                            zh = "检测到已进入佳明中国，正在保存会话…",
                                            en = "Detected Garmin China, saving session…",
                                        )
                                        // Passes true where the manual path passes its own URL
                                        // test, since the check above already found a Connect app
                                        // URL.
                                        viewModel.saveGarminChinaWebSession(
                                            cookieHeader,
                                            csrfToken,
                                            true,
                                            null,
                                        ) { saved, message ->
                                            viewModel.recordGarminChinaWebEvent(
                                                "validation_completed",
                                                mapOf(
                                                    "succeeded" to saved,
                                                    "page_kind" to garminChinaPageKind(currentUrl),
                                                ),
                                            )
                                            isSaving = false
                                            saveMessage = if (saved) {
                                                L10n.text(
                                                    language = language,
                                                    zh = "已保存这次佳明中国登录会话。",
                                                    en = "Saved this Garmin China web session.",
                                                )
                                            } else {
                                                message ?: L10n.text(
                                                    language = language,
                                                    zh = "还没有拿到可用会话，请确认登录和验证码已完成。",
                                                    en = "No reusable session yet. Please finish sign-in and verification first.",
                                                )
                                            }
                                            if (saved) {
                                                onBack()
                                            } else {
                                                // Failure clears the flag so the next finished page
                                                // that passes the check tries again; isSaving was
                                                // cleared just above, so that retry is not blocked.
                                                hasAutoCaptured = false
                                            }
                                        }
                                    }
                                }
                            }

                            // Only main-frame failures are logged, with page kind and the WebView
                            // error code; failed subresources such as images or scripts are
                            // ignored.
                            override fun onReceivedError(
                                view: WebView,
                                request: WebResourceRequest,
                                error: WebResourceError,
                            ) {
                                if (request.isForMainFrame) {
                                    val url = request.url.toString()
                                    viewModel.recordGarminChinaWebEvent(
                                        "page_failed",
                                        mapOf(
                                            "page_kind" to garminChinaPageKind(url),
                                            "error_code" to error.errorCode,
                                        ),
                                    )
                                }
                            }
                        }
                        // Cookies are enabled and third-party cookies allowed for this WebView,
                        // and a GarminUserPrefs cookie carrying the configured locale is written
                        // for both the Connect and SSO base URLs before the first load.
                        CookieManager.getInstance().apply {
                            setAcceptCookie(true)
                            setAcceptThirdPartyCookies(view, true)
                            setCookie(config.connectBaseUrl, "GarminUserPrefs=${config.locale}; Path=/; Secure")
                            setCookie(config.ssoBaseUrl, "GarminUserPrefs=${config.locale}; Path=/; Secure")
                        }
                        // The configured Accept-Language header goes with this initial request;
                        // the reload button sends the same header.
                        view.loadUrl(
                            signInUrl,
                            mapOf("Accept-Language" to config.acceptLanguage),
                        )
                    }
                },
                update = {},
                // The WebView goes with the screen, so its pages, scripts and requests stop too.
                onRelease = { view -> view.destroy() },
            )
        }

        VaBridgeCard {
            // Hidden while null, which holds on open, at the start of a manual save and after a
            // reload.
            saveMessage?.let {
                Text(
                    text = it,
                    color = VaBridgeColors.cardTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Disabled while a save runs, which also covers an automatic save since that sets
            // isSaving too.
            PrimaryButton(
                text = if (isSaving) {
                    L10n.text(language = language, zh = "正在保存…", en = "Saving…")
                } else {
                    L10n.text(language = language, zh = "我已完成登录，保存会话", en = "I Finished Sign-In, Save Session")
                },
                enabled = !isSaving,
                onClick = { saveSession() },
            )
            // Reloads the sign-in page in the same WebView, so cookies already stored remain; it
            // clears the status and re-arms automatic capture but leaves csrfToken and any save in
            // flight as they are.
            SecondaryButton(
                text = L10n.text(language = language, zh = "重新载入登录页", en = "Reload Sign-In Page"),
                onClick = {
                    hasAutoCaptured = false
                    saveMessage = null
                    webView?.loadUrl(signInUrl, mapOf("Accept-Language" to config.acceptLanguage))
                },
            )
        }
    }
}

/**
 * True when the lowercased URL starts with the Connect base URL followed by /app or /modern; for
 * example connectBaseUrl plus /modern/home matches, while the base URL alone does not.
 */
private fun isGarminChinaConnectAppUrl(url: String): Boolean {
    val config = checkNotNull(ExternalPlatform.GarminChina.garminChinaConfigOrNull())
    return url.lowercase().let { value ->
        value.startsWith("${config.connectBaseUrl}/app") ||
            value.startsWith("${config.connectBaseUrl}/modern")
    }
}

/**
 * Maps a URL to a coarse label for event logs, checked top down: /app or /modern paths on
 * connect.garmin.cn give connect_app, other paths there connect_other, sso.garmin.cn gives sso,
 * other hosts ending in garmin.cn give garmin_other, anything else external_or_unknown. A parse
 * failure gives unknown.
 */
private fun garminChinaPageKind(url: String): String {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return "unknown"
    return when {
        uri.host.equals("connect.garmin.cn", ignoreCase = true) && uri.path.orEmpty().startsWith("/app") -> "connect_app"
        uri.host.equals("connect.garmin.cn", ignoreCase = true) && uri.path.orEmpty().startsWith("/modern") -> "connect_app"
        uri.host.equals("connect.garmin.cn", ignoreCase = true) -> "connect_other"
        uri.host.equals("sso.garmin.cn", ignoreCase = true) -> "sso"
        // A URL with no host has a null host, fails every check above and falls to the else
        // branch.
        uri.host?.endsWith("garmin.cn", ignoreCase = true) == true -> "garmin_other"
        else -> "external_or_unknown"
    }
}

/**
 * Builds one Cookie header for the session: flushes CookieManager, asks it for the cookies of the
 * current page and a fixed set of Connect and SSO URLs, and hands the per-URL results, nulls
 * included, to mergeGarminCookieHeaders.
 */
private fun garminChinaCookieHeaderFromWebView(currentUrl: String): String {
    val config = checkNotNull(ExternalPlatform.GarminChina.garminChinaConfigOrNull())
    val cookieManager = CookieManager.getInstance()
    // Called before the reads below so pending cookie writes are persisted first.
    cookieManager.flush()
    // Collect cookies from every Garmin China endpoint that may hold session cookies.
    val urls = listOf(
        currentUrl,
        "${config.connectBaseUrl}/modern/currentuser-service/user/info",
        "${config.connectBaseUrl}/gc-api/userprofile-service/userprofile/userProfileBase",
        "${config.connectBaseUrl}/gc-api/activitylist-service/activities/search/activities",
        config.connectBaseUrl,
        config.serviceUrl,
        "${config.connectBaseUrl}/modern",
        config.ssoBaseUrl,
    ).distinct()
    // distinct has already dropped repeats, e.g. when the current page is exactly connectBaseUrl,
    // so each URL is queried once.
    return mergeGarminCookieHeaders(
        urls.map { cookieManager.getCookie(it) }
    )
}

// evaluateJavascript delivers its result JSON-encoded.
private fun String?.decodeGarminChinaJavascriptString(): String? {
    // After trimming, the literals null and undefined map to null. JSONTokener turns a quoted JSON
    // string into its plain value, e.g. the quoted text abc becomes abc. A non-string JSON value
    // such as 5 fails the cast, and a parse error is caught; both fall back to the raw text with
    // outer quotes trimmed. The caller drops a blank result.
    val raw = this?.trim()
    if (raw == null || raw == "null" || raw == "undefined") return null
    return runCatching {
        JSONTokener(raw).nextValue() as? String
    }.getOrNull() ?: raw.trim('"')
}
