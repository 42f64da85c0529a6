/*
 * Carries a response's raw bytes with its optional content type, disposition and response URL.
 */
package com.dorsator.vabridge.services

internal data class HttpBytesResult(
    val bytes: ByteArray,
    val contentType: String?,
    val contentDisposition: String?,
    val responseUrl: String?,
)
