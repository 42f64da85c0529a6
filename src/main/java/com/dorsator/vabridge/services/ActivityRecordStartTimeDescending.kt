/*
 * Sorts activity records newest first by comparing their epoch-second start times.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ActivityRecord

internal class ActivityRecordStartTimeDescending : Comparator<ActivityRecord> {
    /**
     * Passing right before left reverses the order, so later starts sort earlier and equal starts
     * compare as zero.
     */
    override fun compare(left: ActivityRecord, right: ActivityRecord): Int = compareValues(
        right.startTimeEpochSeconds,
        left.startTimeEpochSeconds
    )
}
