/*
 * Holds an HTTP response's status code, text body and optional content type.
 */
package com.dorsator.vabridge.services

internal data class HttpStringResult(
    val statusCode: Int,
    val body: String,
    val contentType: String?,
)
