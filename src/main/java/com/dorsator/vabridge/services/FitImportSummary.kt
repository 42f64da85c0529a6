/*
 * Serializable activity summary whose fields all default to false or null, so any subset may be
 * filled.
 */
package com.dorsator.vabridge.services

import kotlinx.serialization.Serializable

@Serializable
data class FitImportSummary(
    val hasCoordinates: Boolean = false,
    val startTimeEpochMillis: Long? = null,
    val duration: Double? = null,
    val distanceMeters: Double? = null,
    val sport: Int? = null
)
