/*
 * Tests FIT handling on files built by FitFiles.activity. FitImportInspector reads an activity's
 * start, duration, distance, sport and whether it has positions, and it refuses non-activity,
 * corrupted and truncated files. FitCoordinateTransform.repairIfNeeded shifts mainland China
 * tracks according to a GPSCoordinateTransformMode and writes a file that still passes the FIT
 * integrity check.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.stubs.FitFiles
import com.garmin.fit.Decode
import com.garmin.fit.File
import com.garmin.fit.MesgNum
import com.garmin.fit.RecordMesg
import com.garmin.fit.Sport
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FitFileTest {
    private val start = Instant.parse("2026-05-01T06:30:00Z")
    /**
     * Track points are latitude-to-longitude pairs in degrees. The first list lies in mainland
     * China and the second does not, which decides whether repair moves anything.
     */
    private val beijing = listOf(39.9087 to 116.3975, 39.9100 to 116.4000, 39.9120 to 116.4030)
    private val munich = listOf(48.1374 to 11.5755, 48.1400 to 11.5800)

    @Test
    fun inspectSummarisesAnActivity() {
        val summary = FitImportInspector.inspect(FitFiles.activity(start, 3_600, 25_000.0, beijing, Sport.RUNNING))
        assertEquals(start.toEpochMilli(), summary.startTimeEpochMillis)
        // Duration is in seconds and distance in metres, matching the 3,600 and 25,000.0 passed
        // in.
        assertEquals(3_600.0, summary.duration!!, 0.01)
        assertEquals(25_000.0, summary.distanceMeters!!, 0.01)
        assertEquals(Sport.RUNNING.value.toInt(), summary.sport)
        assertTrue(summary.hasCoordinates)
    }

    @Test
    fun inspectRejectsCourseBadCrcAndTruncatedFiles() {
        val course = FitFiles.activity(start, 600, 1_000.0, munich, type = File.COURSE)
        assertTrue(assertThrows(IllegalArgumentException::class.java) { FitImportInspector.inspect(course) }.message!!.contains("不是活动文件"))
        val activity = FitFiles.activity(start, 600, 1_000.0, munich)
        // This alters one byte but keeps the length, so only the checksum can catch the change.
        val corrupted = activity.copyOf().also { it[20] = (it[20] + 1).toByte() }
        assertTrue(assertThrows(IllegalArgumentException::class.java) { FitImportInspector.inspect(corrupted) }.message!!.endsWith("文件校验失败"))
        // Dropping the last ten bytes leads the inspector to report an incomplete length rather
        // than a checksum failure.
        val truncated = activity.copyOf(activity.size - 10)
        assertTrue(assertThrows(IllegalArgumentException::class.java) { FitImportInspector.inspect(truncated) }.message!!.endsWith("文件长度不完整"))
    }

    @Test
    fun gcj02RepairMovesMainlandTracksAndKeepsTheCrcValid() {
        val original = FitFiles.activity(start, 1_800, 5_000.0, beijing)
        val repaired = FitCoordinateTransform.repairIfNeeded(original, GPSCoordinateTransformMode.AlwaysConvert)
        assertTrue(Decode().checkFileIntegrity(repaired.inputStream()))
        val (latitude, longitude) = firstPosition(repaired)
        // GCJ-02 sits a few hundred metres north-east of WGS-84 around Beijing.
        assertNotEquals(beijing[0].first, latitude, 1e-5)
        // Repair moves the first point by about -0.0013 degrees of latitude and -0.0062 of
        // longitude, within 0.0005. For example, 39.9087 becomes about 39.9074 and 116.3975
        // becomes about 116.3913.
        assertEquals(beijing[0].first - 0.0013, latitude, 0.0005)
        assertEquals(beijing[0].second - 0.0062, longitude, 0.0005)
        // With NeverConvert the same bytes come back unchanged.
        assertArrayEquals(original, FitCoordinateTransform.repairIfNeeded(original, GPSCoordinateTransformMode.NeverConvert))
    }

    @Test
    fun gcj02RepairLeavesTracksOutsideChinaAlone() {
        val original = FitFiles.activity(start, 1_800, 5_000.0, munich)
        // assertSame checks that, for a track outside China, the input array itself comes back
        // rather than a copy.
        assertSame(original, FitCoordinateTransform.repairIfNeeded(original, GPSCoordinateTransformMode.AlwaysConvert))
    }

    /**
     * Decodes the file and keeps the position of the first RECORD message, converted with
     * FitFiles.degrees. Later records are ignored once a position is set, and the final !! throws
     * if no record message was found.
     */
    private fun firstPosition(bytes: ByteArray): Pair<Double, Double> {
        var position: Pair<Double, Double>? = null
        Decode().read(bytes.inputStream()) { mesg ->
            if (mesg.num == MesgNum.RECORD && position == null) {
                val record = RecordMesg(mesg)
                position = FitFiles.degrees(record.positionLat) to FitFiles.degrees(record.positionLong)
            }
        }
        return position!!
    }
}
