// Stand-in data: writes the FIT files that the platform stand-ins serve and the tests import,
// with Garmin's FIT SDK, from a start time, a duration, a distance and a track.
package com.dorsator.vabridge.stubs

import com.garmin.fit.ActivityMesg
import com.garmin.fit.DateTime
import com.garmin.fit.File
import com.garmin.fit.FileEncoder
import com.garmin.fit.FileIdMesg
import com.garmin.fit.RecordMesg
import com.garmin.fit.SessionMesg
import com.garmin.fit.Sport
import java.time.Instant

object FitFiles {
    /** An activity FIT: file id, one record per track point (lat, lon in degrees), a session. */
    fun activity(
        start: Instant,
        durationSeconds: Long,
        distanceMeters: Double,
        track: List<Pair<Double, Double>>,
        sport: Sport = Sport.CYCLING,
        type: File = File.ACTIVITY,
    ): ByteArray = encode { encoder ->
        val startTime = fitTime(start)
        encoder.write(FileIdMesg().apply {
            setType(type)
            setManufacturer(1)
            setTimeCreated(startTime)
        })
        track.forEachIndexed { index, (latitude, longitude) ->
            val fraction = if (track.size > 1) index.toDouble() / (track.size - 1) else 0.0
            encoder.write(RecordMesg().apply {
                setTimestamp(fitTime(start.plusSeconds((durationSeconds * fraction).toLong())))
                setPositionLat(semicircles(latitude))
                setPositionLong(semicircles(longitude))
                setDistance((distanceMeters * fraction).toFloat())
            })
        }
        // No lap message is written before the session, though activity files recorded by Garmin
        // devices carry at least one lap.
        encoder.write(SessionMesg().apply {
            setTimestamp(fitTime(start.plusSeconds(durationSeconds)))
            setStartTime(startTime)
            setSport(sport)
            setTotalElapsedTime(durationSeconds.toFloat())
            setTotalTimerTime(durationSeconds.toFloat())
            setTotalDistance(distanceMeters.toFloat())
        })
        if (type == File.ACTIVITY) {
            encoder.write(ActivityMesg().apply {
                setTimestamp(fitTime(start.plusSeconds(durationSeconds)))
                setNumSessions(1)
            })
        }
    }

    fun semicircles(degrees: Double): Int = Math.round(degrees * 2147483648.0 / 180.0).toInt()

    fun degrees(semicircles: Int): Double = semicircles * 180.0 / 2147483648.0

    private fun fitTime(instant: Instant) = DateTime(java.util.Date.from(instant))

    private fun encode(write: (FileEncoder) -> Unit): ByteArray {
        val file = java.io.File.createTempFile("stub", ".fit")
        try {
            FileEncoder(file).also(write).close()
            return file.readBytes()
        } finally {
            file.delete()
        }
    }
}
