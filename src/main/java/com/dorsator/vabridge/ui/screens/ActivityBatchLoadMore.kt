package com.dorsator.vabridge.ui.screens

import androidx.compose.runtime.MutableIntState

// Reveals the next page of rows without going past the total.
internal fun loadMoreActivities(total: Int, visibleCount: MutableIntState) {
    // Capped at total: 40 visible of 70 rows gives 70, not 90.
    val next = (visibleCount.intValue + ActivityBatchPresentation.PageSize).coerceAtMost(total)
    visibleCount.intValue = next
}
