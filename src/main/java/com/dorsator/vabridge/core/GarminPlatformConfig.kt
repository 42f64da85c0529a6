/*
 * Describes one Garmin web platform's hosts, cookie domain, language settings and keys, and builds
 * its sign-in URL. That URL joins the SSO host with a locale-specific sign-in path and passes the
 * Connect app URL as the service query parameter.
 */
package com.dorsator.vabridge.core

import android.net.Uri

data class GarminPlatformConfig(
    val platform: ExternalPlatform,
    val ssoBaseUrl: String,
    val connectBaseUrl: String,
    val cookieDomain: String,
    val locale: String,
    val acceptLanguage: String,
    val activityIDPrefix: String,
    val uploadSourceKey: String,
) {
    val serviceUrl: String get() = "$connectBaseUrl/app"

    fun signInUrl(locale: String = this.locale): String =
        Uri.parse(ssoBaseUrl + garminSignInPath(locale)).buildUpon()
            .appendQueryParameter("clientId", "GarminConnect")
            .appendQueryParameter("service", serviceUrl)
            .build()
            .toString()
}

fun garminSignInPath(locale: String): String =
    "/portal/sso/$locale/sign-in"

/**
 * True only for GarminChina and GarminInternational.
 */
val ExternalPlatform.isGarminWebPlatform: Boolean
    get() = this == ExternalPlatform.GarminChina ||
        this == ExternalPlatform.GarminInternational
