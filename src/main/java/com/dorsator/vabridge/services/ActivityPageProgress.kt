package com.dorsator.vabridge.services

import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * count is the number of list rows read so far in one fetch of that category.
 */
data class ActivityPageEvent(val category: String, val count: Int)

object ActivityPageEvents {
    private val mutableEvents = MutableSharedFlow<ActivityPageEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<ActivityPageEvent> = mutableEvents.asSharedFlow()

    internal fun publish(event: ActivityPageEvent) {
        mutableEvents.tryEmit(event)
    }
}

/**
 * One instance per fetch: counts the rows read, publishes the count and decides when paging stops.
 */
internal class ActivityPageProgress(
    private val category: String,
    private val diagnostics: DiagnosticLogger,
) {
    private var readCount = 0
    private val seenRecords = HashSet<String>()

    /**
     * Returns true on a short page, once total rows are read, when hasMore is false, when the page
     * reaches activities older than the range, or when every key on the page was seen before.
     */
    fun consume(
        records: List<String>,
        recordCount: Int,
        pageSize: Int,
        total: Int? = null,
        hasMore: Boolean? = null,
        knownOlder: Boolean = false,
    ): Boolean {
        val keys = records.filter { it.isNotBlank() }
        val repeated = keys.isNotEmpty() && keys.all { it in seenRecords }
        seenRecords += keys
        if (!repeated) readCount += recordCount
        ActivityPageEvents.publish(ActivityPageEvent(category, readCount))
        val stopReason = when {
            repeated -> "repeated_page"
            recordCount < pageSize -> "short_page"
            total != null && readCount >= total -> "total_reached"
            hasMore == false -> "no_more_pages"
            knownOlder -> "older_than_range"
            else -> null
        }
        diagnostics.record(
            "$category.activity_page_read",
            mapOf("record_count" to recordCount, "read_count" to readCount, "stop_reason" to stopReason),
        )
        return stopReason != null
    }
}
