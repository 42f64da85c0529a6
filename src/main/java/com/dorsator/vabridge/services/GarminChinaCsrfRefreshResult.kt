package com.dorsator.vabridge.services

/**
 * Result of an operation, paired with the CSRF token observed on the same
 * response (if any).
 */
data class GarminChinaCsrfRefreshResult<T>(
    val response: T,
    val csrfToken: String?,
)
