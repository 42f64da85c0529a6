/*
 * Decides which persisted Garmin cookies should be added to a background WebView, when its page
 * and request verifier are ready, and whether a request may be retried. Cookie headers are split
 * on semicolons into name/pair entries, and names are compared case-insensitively.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.hasReusableGarminSessionCookie
import com.dorsator.vabridge.core.isGarminInternationalConnectAppUrl
import java.util.Locale

object GarminInternationalBackgroundSessionPolicy {
    fun shouldInjectPersistedCookies(
        currentCookieHeader: String,
        persistedCookieHeader: String,
    ): Boolean {
        return cookiesToInject(
            currentCookieHeader = currentCookieHeader,
            persistedCookieHeader = persistedCookieHeader,
        ).isNotEmpty()
    }

    fun cookiesToInject(
        currentCookieHeader: String,
        persistedCookieHeader: String,
    ): List<String> {
        // Nothing is injected unless the persisted header holds a reusable session cookie.
        if (!hasReusableGarminSessionCookie(persistedCookieHeader)) return emptyList()
        val currentCookieNames = parseCookieEntries(currentCookieHeader)
            .map { it.name.lowercase(Locale.ROOT) }
            .toSet()
        val injectedCookieNames = HashSet<String>()
        // Among duplicate persisted names the first wins, and a name already in the current header
        // is never overridden. For example, current "a=1" with persisted "A=2; b=3; b=4" gives
        // ["b=3"].
        return parseCookieEntries(persistedCookieHeader)
            .filter { injectedCookieNames.add(it.name.lowercase(Locale.ROOT)) }
            .filterNot { it.name.lowercase(Locale.ROOT) in currentCookieNames }
            .map(CookieEntry::serialized)
    }

    private data class CookieEntry(
        val name: String,
        val serialized: String,
    )

    private fun parseCookieEntries(cookieHeader: String): List<CookieEntry> {
        return cookieHeader.split(';')
            .map(String::trim)
            .mapNotNull { cookiePair ->
                val separatorIndex = cookiePair.indexOf('=')
                // Pairs with no "=" or with "=" first are dropped; an empty value is still kept.
                if (separatorIndex <= 0) return@mapNotNull null
                val name = cookiePair.substring(0, separatorIndex).trim()
                if (name.isEmpty()) return@mapNotNull null
                CookieEntry(name, cookiePair)
            }
    }

    fun isConnectAppUrl(url: String?): Boolean {
        return isGarminInternationalConnectAppUrl(url)
    }

    fun isReady(url: String?, verifier: String?): Boolean {
        return isConnectAppUrl(url) && !verifier.isNullOrBlank()
    }

    /**
     * Allows exactly one retry: only on the first attempt, and only for 401 or 403.
     */
    fun shouldRetryAuthentication(statusCode: Int, retryCount: Int): Boolean {
        return retryCount == 0 && (statusCode == 401 || statusCode == 403)
    }
}
