/*
 * Holds one HTTP response's status code, body text, content type, and the nullable response URL
 * and location.
 */
package com.dorsator.vabridge.services

internal data class GarminChinaHttpResult(
    val code: Int,
    val body: String,
    val contentType: String,
    val responseUrl: String?,
    val location: String?,
)
