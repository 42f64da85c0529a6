package com.dorsator.vabridge.services

/**
 * statusCode travels with body, so holding a result doesn't by itself imply success.
 */
private data class HttpStringResult(
    val statusCode: Int,
    val body: String,
    val contentType: String?,
)
