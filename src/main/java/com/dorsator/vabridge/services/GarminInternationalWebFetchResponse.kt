/*
 * Holds a finished fetch's status, content type, final URL, redirect flag, raw body bytes and
 * optional cookie header.
 */
package com.dorsator.vabridge.services

data class GarminInternationalWebFetchResponse(
    val statusCode: Int,
    val contentType: String,
    val responseUrl: String,
    val redirected: Boolean,
    val body: ByteArray,
    val cookieHeader: String? = null,
) {
    /**
     * Malformed UTF-8 becomes replacement characters instead of throwing.
     */
    fun bodyText(): String = body.toString(Charsets.UTF_8)
}
