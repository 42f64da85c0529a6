// Stands in for the activities the source platforms (Garmin China, COROS, iGPSPORT, Magene/Onelap) hold: a short list
// of rides and runs written as FIT files (FitFiles, Garmin's FIT SDK). Each platform's stand-in lists them in its own JSON
// shape from what it reads back out of these files, and serves the files themselves.
package com.dorsator.vabridge.stubs

import com.garmin.fit.FitDecoder
import com.garmin.fit.Sport
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object SourceActivities {
    val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")

    /** What one activity's FIT file says, read back with the FIT SDK. */
    class Activity(val id: Long, val fit: ByteArray) {
        private val session = FitDecoder().decode(fit.inputStream()).sessionMesgs.single()
        val start: Instant = session.startTime.date.toInstant()
        val durationSeconds: Long = session.totalElapsedTime.toLong()
        val distanceMeters: Double = session.totalDistance.toDouble()
        val sport: Sport = session.sport
        val running: Boolean get() = sport == Sport.RUNNING
    }

    /** Days before today (Shanghai), hour, minutes, km, sport, start latitude/longitude. */
    private val plan = listOf(
        Trip(0, 7, 45, 12.4, Sport.RUNNING, 31.2304, 121.4737),   // Shanghai
        Trip(1, 18, 90, 42.0, Sport.CYCLING, 39.9042, 116.4074),  // Beijing
        Trip(3, 6, 60, 30.5, Sport.CYCLING, 46.5197, 6.6323),     // Lausanne
        Trip(9, 9, 120, 61.2, Sport.CYCLING, 30.2741, 120.1551),  // Hangzhou
        Trip(40, 8, 35, 7.1, Sport.RUNNING, 22.3193, 114.1694),   // Hong Kong
    )

    private class Trip(
        val daysAgo: Long, val hour: Int, val minutes: Int, val km: Double, val sport: Sport,
        val lat: Double, val lon: Double,
    )

    /** Newest first; ids are fixed per position so every stand-in names the same activity the same way. */
    val all: List<Activity> = plan.mapIndexed { index, trip -> Activity(9_000_001L + index, write(trip)) }
        .sortedByDescending { it.start }

    fun byId(id: String): Activity? = all.firstOrNull { it.id.toString() == id }

    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A straight track heading north-east, one point a minute. */
    private fun write(trip: Trip): ByteArray {
        val start = LocalDate.now(SHANGHAI).minusDays(trip.daysAgo).atTime(trip.hour, 0).atZone(SHANGHAI).toInstant()
        val track = (0..trip.minutes).map { minute ->
            val degrees = minute.toDouble() / trip.minutes * trip.km / 157.0
            trip.lat + degrees to trip.lon + degrees
        }
        return FitFiles.activity(start, trip.minutes * 60L, trip.km * 1000.0, track, trip.sport)
    }
}
