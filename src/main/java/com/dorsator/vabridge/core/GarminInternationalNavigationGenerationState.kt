/*
 * Tracks one sign-in navigation at a time and releases a verifier only after that same navigation
 * has both captured a non-blank verifier and finished on a Garmin Connect app page. Each
 * beginNavigation starts a new generation and clears both stored values, so callbacks that carry
 * an older generation number are ignored. Callers keep the number returned by beginNavigation and
 * pass it to captureVerifier and onConnectAppFinished, then call readyVerifier.
 */
package com.dorsator.vabridge.core

import java.net.URI

// True for connect.garmin.com URLs under /app or /modern; malformed URLs count as false.
fun isGarminInternationalConnectAppUrl(url: String?): Boolean = try {
    // A null URL becomes an empty URI with a null host, and the nullable equals then returns
    // false.
    val parsed = URI(url?.trim() ?: "")
    parsed.host.equals("connect.garmin.com", ignoreCase = true) &&
        when (val path = parsed.path.orEmpty().trimEnd('/')) {
            "/app", "/modern" -> true
            else -> path.startsWith("/app/") || path.startsWith("/modern/")
        }
} catch (_: Throwable) {
    false
}

class GarminInternationalNavigationGenerationState {
    /**
     * The first beginNavigation returns 1, so an activeGeneration of 0 means no navigation has
     * begun, and isActive rejects it.
     */
    private var nextGeneration: Long = 0
    private var activeGeneration: Long = 0
    private var verifier: String? = null
    private var connectAppUrl: String? = null

    fun beginNavigation(): Long {
        val generation = ++nextGeneration
        activeGeneration = generation
        verifier = null
        connectAppUrl = null
        return generation
    }

    fun isActive(generation: Long): Boolean = generation == activeGeneration && activeGeneration != 0L

    fun captureVerifier(generation: Long, value: String): Boolean {
        if (!isActive(generation)) return false
        val nextValue = value.trim().takeIf(String::isNotEmpty) ?: return false
        // Storing the same verifier again returns false, so true means the stored value actually
        // changed.
        if (verifier == nextValue) return false
        verifier = nextValue
        return true
    }

    fun onConnectAppFinished(generation: Long, url: String?): Boolean {
        if (!isActive(generation) || !isGarminInternationalConnectAppUrl(url)) return false
        connectAppUrl = url
        return true
    }

    /**
     * The URL is re-checked here because connectAppUrl is cleared to null on each new navigation.
     */
    fun readyVerifier(generation: Long = activeGeneration): String? =
        verifier?.takeIf {
            isActive(generation) &&
                isGarminInternationalConnectAppUrl(connectAppUrl) &&
                it.isNotBlank()
        }
}
