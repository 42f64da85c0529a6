/*
 * Input for one web fetch: validate checks the operation, URL and timeout, and fetchScript checks
 * the token.
 */
package com.dorsator.vabridge.services

data class GarminInternationalWebFetchRequest(
    val operation: String,
    val url: String,
    val csrfToken: String?,
    val responseKind: GarminInternationalWebResponseKind,
    val timeoutMillis: Long,
)
