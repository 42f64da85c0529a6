package com.dorsator.vabridge.services

import okhttp3.Cookie

/**
 * One Garmin HTTP reply as awaitGarminResponse reads it; location is set only on redirects.
 */
internal data class GarminHttpResult(
    val statusCode: Int,
    val body: String,
    val contentType: String,
    val finalUrl: String,
    val location: String?,
    val setCookies: List<Cookie>,
)
