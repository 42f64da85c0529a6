/*
 * Sorting with this comparator puts later start times first because the operands are swapped; for
 * example, 200 against 100 returns a negative value.
 */
package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.ActivityRecord

/** Sorts activities newest-first by start time. */
internal class ActivityStartTimeDescendingComparator : Comparator<ActivityRecord> {
    override fun compare(left: ActivityRecord, right: ActivityRecord): Int =
        right.startTimeEpochSeconds.compareTo(left.startTimeEpochSeconds)
}
