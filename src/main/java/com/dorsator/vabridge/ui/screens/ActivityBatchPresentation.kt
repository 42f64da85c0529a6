/*
 * Trims batch lists for display: page keeps the first revealed rows, preview shortens long lists,
 * and processed counts results that have settled.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus

object ActivityBatchPresentation {
    const val PageSize = 50

    // Large batches are summarized by their first and last five entries.
    fun <T> preview(items: List<T>): List<T> {
        // With 21 items this returns 10; with 20 or fewer, the list is returned as it is.
        return if (items.size > 20) items.take(5) + items.takeLast(5) else items
    }

    fun <T> page(items: List<T>, visibleCount: Int): List<T> {
        return items.take(visibleCount.coerceAtLeast(0))
    }

    fun processed(results: List<SyncResultItem>): Int {
        return results.count { it.status != SyncStatus.Pending && it.status != SyncStatus.Uploading }
    }
}
