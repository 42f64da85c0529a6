/*
 * Pure functions that decide whether a Garmin web session confirmed by a WebView can be reused,
 * and how requests made with it are sent. Raw cookie headers are merged into one header, whose
 * cookie names are checked for a session cookie; that check, WebView confirmation and a CSRF token
 * together gate acceptance. The token becomes two request headers, and a 403 is retried only with
 * a changed token. Status codes and redirects to the SSO host or a sign-in path count as
 * authentication failure.
 */
package com.dorsator.vabridge.core

import java.net.URI

const val GARMIN_WEB_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 14; VaBridge) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36"

/**
 * Null headers add nothing and only exact duplicates are removed, keeping first order: ["a=1;
 * b=2", "a=1;c"] gives "a=1; b=2", while "a=1" and "a=2" would both stay.
 */
fun mergeGarminCookieHeaders(headers: Iterable<String?>): String =
    headers
        .flatMap { raw ->
            raw.orEmpty()
                .split(";")
                .map { it.trim() }
                // Entries without "=" or with a blank name are dropped.
                .filter { it.substringBefore("=", "").isNotBlank() }
        }
        .distinct()
        .joinToString("; ")

/**
 * Names compare case-insensitively, and an entry without "=" is treated as a bare name.
 */
fun hasReusableGarminSessionCookie(cookieHeader: String): Boolean =
    cookieHeader
        .split(";")
        .map { it.substringBefore("=").trim().lowercase() }
        .any { name ->
            name == "session" || name == "jwt_web" || name.startsWith("garmin-sso")
        }

fun shouldAcceptGarminWebSession(
    confirmedByWebView: Boolean,
    cookieHeader: String,
    csrfToken: String?,
): Boolean =
    confirmedByWebView &&
        hasReusableGarminSessionCookie(cookieHeader) &&
        !csrfToken.isNullOrBlank()

fun garminCsrfHeaders(csrfToken: String?): Map<String, String> {
    // A null or blank token yields an empty map, so callers add no CSRF headers.
    val token = csrfToken?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyMap()
    return linkedMapOf(
        "connect-csrf-token" to token,
        "X-CSRF-TOKEN" to token,
    )
}

/**
 * A refreshed token equal to the current one gives false, so a repeated 403 cannot retry forever.
 */
fun shouldRetryGarminRequestWithRefreshedCsrf(
    statusCode: Int,
    currentToken: String?,
    refreshedToken: String?,
): Boolean =
    statusCode == 403 &&
        !refreshedToken.isNullOrBlank() &&
        refreshedToken != currentToken

fun isGarminAuthenticationFailure(
    statusCode: Int,
    responseUrl: String?,
    location: String?,
    ssoBaseUrl: String,
): Boolean {
    if (statusCode == 401 || statusCode == 403) return true
    // If the SSO base has no parsable host, the result is false and the sign-in path checks are
    // skipped.
    val ssoHost = hostOf(ssoBaseUrl) ?: return false
    val responseHost = hostOf(responseUrl)
    val locationHost = location?.let(::hostOf)
    if (responseHost == ssoHost || locationHost == ssoHost) return true
    val responsePath = pathOf(responseUrl).orEmpty().lowercase()
    // The whole location string is searched, so "/signin" in a query also matches.
    val locationPath = location.orEmpty().lowercase()
    return responsePath.contains("/signin") ||
        responsePath.contains("/sign-in") ||
        locationPath.contains("/signin") ||
        locationPath.contains("/sign-in")
}

/**
 * Parse errors become null through runCatching, and relative URLs have no host.
 */
private fun hostOf(url: String?): String? =
    runCatching { URI(url?.trim().orEmpty()).host?.lowercase() }.getOrNull()

private fun pathOf(url: String?): String? =
    runCatching { URI(url?.trim().orEmpty()).path }.getOrNull()
