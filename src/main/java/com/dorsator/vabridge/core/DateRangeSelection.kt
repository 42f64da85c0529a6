/*
 * Models a date range as a start date, an end date and the preset that produced it, or null for a
 * custom range. forQuick derives preset ranges ending today, and forRollingCustomRange keeps a
 * saved span but shifts it to end today.
 */
package com.dorsator.vabridge.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class DateRangeSelection(
    val startDate: LocalDate = LocalDate.now().minusDays(7),
    val endDate: LocalDate = LocalDate.now(),
    val quickMode: DateRangeQuickMode? = DateRangeQuickMode.LastWeek,
) {
    companion object {
        fun default(): DateRangeSelection = forQuick(DateRangeQuickMode.LastWeek)

        fun forQuick(mode: DateRangeQuickMode, today: LocalDate = LocalDate.now()): DateRangeSelection {
            val start = when (mode) {
                DateRangeQuickMode.Today -> today
                // LastThreeDays starts two days back so that today is the third date, while
                // LastWeek goes back a full seven days.
                DateRangeQuickMode.LastThreeDays -> today.minusDays(2)
                DateRangeQuickMode.LastWeek -> today.minusDays(7)
                DateRangeQuickMode.LastMonth -> today.minusMonths(1)
            }
            return DateRangeSelection(
                startDate = start,
                endDate = today,
                quickMode = mode,
            )
        }

        // Keeps the length of the saved range but moves it to end today.
        fun forRollingCustomRange(
            savedStartDate: LocalDate,
            savedEndDate: LocalDate,
            today: LocalDate = LocalDate.now(),
        ): DateRangeSelection {
            // Saved dates given in the wrong order are put in order first, so the span is never
            // negative. For example, a saved range from the 10th to the 3rd gives a span of 7, so
            // if today is the 20th the result runs from the 13th to the 20th.
            val normalizedStart = minOf(savedStartDate, savedEndDate)
            val normalizedEnd = maxOf(savedStartDate, savedEndDate)
            val span = ChronoUnit.DAYS.between(normalizedStart, normalizedEnd)
            return DateRangeSelection(
                startDate = today.minusDays(span),
                endDate = today,
                quickMode = null,
            )
        }
    }
}
