/*
 * Four preset range lengths, which DateRangeSelection.forQuick turns into dates.
 */
package com.dorsator.vabridge.core

enum class DateRangeQuickMode {
    Today,
    LastThreeDays,
    LastWeek,
    LastMonth,
}
