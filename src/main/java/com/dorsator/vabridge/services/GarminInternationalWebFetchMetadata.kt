/*
 * Holds one WebView fetch's request ID, status, content type, final URL, redirect flag and body
 * size.
 */
package com.dorsator.vabridge.services

data class GarminInternationalWebFetchMetadata(
    val requestID: String,
    val statusCode: Int,
    val contentType: String,
    val responseUrl: String,
    val redirected: Boolean,
    val bodyByteCount: Int,
)
