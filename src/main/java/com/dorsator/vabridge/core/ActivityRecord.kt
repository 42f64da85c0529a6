/*
 * Holds one activity imported from an external platform and derives display text for its start
 * time, distance and duration, plus whether it can go to Strava.
 */
package com.dorsator.vabridge.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

@Serializable
data class ActivityRecord(
    val id: String = UUID.randomUUID().toString(),
    val sourceID: String,
    val source: ExternalPlatform,
    val title: String,
    val type: ActivityType = ActivityType.Other,
    val originalTypeName: String? = null,
    val startTimeEpochSeconds: Long,
    val distanceMeters: Double = 0.0,
    val durationSeconds: Long = 0,
    val uploadFileName: String? = null,
    val sourcePayload: String? = null
) {
    /**
     * Uses the system's default time zone, so the same epoch seconds can print differently on
     * different machines.
     */
    val startDateTime: String
        get() = Instant.ofEpochSecond(startTimeEpochSeconds)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

    /**
     * The cutoff is exactly 1000 m: 1500.0 gives "1.50 km", while 999.6 stays in metres and rounds
     * to "1000 m".
     */
    val distanceText: String
        get() = if (distanceMeters >= 1_000.0) "%.2f km".format(distanceMeters / 1_000.0) else "${distanceMeters.roundToInt()} m"

    val durationText: String
        get() {
            val hours = durationSeconds / 3_600
            val minutes = (durationSeconds % 3_600) / 60
            val seconds = durationSeconds % 60
            // Hours appear only when nonzero: 3725 s gives "01:02:05" and 125 s gives "02:05".
            return if (hours > 0) "%02d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
        }

    /**
     * Every record whose source is not Strava counts as syncable.
     */
    val isSyncableToStrava: Boolean
        get() = source != ExternalPlatform.Strava
}
