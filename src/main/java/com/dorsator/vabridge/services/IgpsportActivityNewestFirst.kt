/*
 * Sorts activity records by start time with the newest first, by comparing the second record's
 * timestamp against the first's.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ActivityRecord

internal class IgpsportActivityNewestFirst : Comparator<ActivityRecord> {
    override fun compare(a: ActivityRecord, b: ActivityRecord): Int =
        compareValues(b.startTimeEpochSeconds, a.startTimeEpochSeconds)
}
