/*
 * Counts taps and returns true once requiredTapCount taps arrive with no gap over
 * maximumIntervalMillis between them, then starts over.
 */
package com.dorsator.vabridge.diagnostics

class DiagnosticUnlockTracker(
    private val requiredTapCount: Int = 8,
    private val maximumIntervalMillis: Long = 2_000L,
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    private var taps = 0
    private var lastTapAtMillis: Long? = null

    fun registerTap(): Boolean {
        val currentMillis = nowMillis()
        val previousMillis = lastTapAtMillis
        // Example with defaults: taps at 0, 1000 and 3500 ms count 1, 2, then 1 again.
        if (previousMillis != null && currentMillis - previousMillis > maximumIntervalMillis) {
            taps = 0
        }

        taps += 1
        lastTapAtMillis = currentMillis
        if (taps < requiredTapCount) return false

        taps = 0
        lastTapAtMillis = null
        return true
    }
}
