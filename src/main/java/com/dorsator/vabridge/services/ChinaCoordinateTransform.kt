/*
 * The forward GCJ-02 offset is built from an ellipsoid and two polynomial series in degrees
 * measured from a fixed reference point. gcj02ToWGS84 undoes it by repeatedly subtracting the
 * offset evaluated at its latest estimate. isWithinMainlandChina is a separate bounding-box test,
 * and gcj02ToWGS84 never calls it, so it applies the offset to any input.
 */
package com.dorsator.vabridge.services

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** GCJ-02 (the offset datum of maps in mainland China) to WGS-84. */
object ChinaCoordinateTransform {
    private const val SEMI_MAJOR_AXIS = 6_378_245.0
    private const val ECCENTRICITY_SQUARED = 0.006_693_421_622_965_943

    /** The rectangle that GCJ-02 offsets apply in. */
    fun isWithinMainlandChina(latitude: Double, longitude: Double): Boolean =
        longitude in 72.004..137.8347 && latitude in 0.8293..55.8271

    /** Returns (latitude, longitude) in WGS-84, inverting the offset by fixed-point iteration. */
    fun gcj02ToWGS84(latitude: Double, longitude: Double): Pair<Double, Double> {
        var wgsLatitude = latitude
        var wgsLongitude = longitude
        // Each pass evaluates the offset at the current WGS-84 estimate and subtracts it from the
        // original input; the first pass starts from the input itself. Exactly five passes run,
        // with no convergence test.
        repeat(5) {
            val (offsetLatitude, offsetLongitude) = offset(wgsLatitude, wgsLongitude)
            wgsLatitude = latitude - offsetLatitude
            wgsLongitude = longitude - offsetLongitude
        }
        return wgsLatitude to wgsLongitude
    }

    private fun offset(latitude: Double, longitude: Double): Pair<Double, Double> {
        val x = longitude - 105.0
        val y = latitude - 35.0
        val radLatitude = latitude / 180.0 * PI
        // magic is 1 − e²·sin²φ, and magic·sqrtMagic is its 1.5 power, the denominator of the
        // meridian radius of curvature used for dLatitude; the 180/π factor turns that length into
        // degrees.
        val magic = 1 - ECCENTRICITY_SQUARED * sin(radLatitude) * sin(radLatitude)
        val sqrtMagic = sqrt(magic)
        val dLatitude = transformLatitude(x, y) * 180.0 /
            ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * PI)
        // Longitude offsets divide by the radius of the parallel, a/sqrt(magic)·cos φ, instead of
        // the meridian radius.
        val dLongitude = transformLongitude(x, y) * 180.0 /
            (SEMI_MAJOR_AXIS / sqrtMagic * cos(radLatitude) * PI)
        return dLatitude to dLongitude
    }

    /**
     * sqrt(abs(x)) keeps the term defined west of the reference longitude, where x is negative.
     */
    private fun transformLatitude(x: Double, y: Double): Double =
        -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
            (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0

    private fun transformLongitude(x: Double, y: Double): Double =
        300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
            (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
}
