/*
 * Runs activity uploads one at a time and reconciles results whose outcome is uncertain.
 */
package com.dorsator.vabridge.core

fun DateRangeSelection.isWithinOneYear(): Boolean {
    val earlier = minOf(startDate, endDate)
    val later = maxOf(startDate, endDate)
    // Argument order does not matter; 2023-01-01 to 2023-12-31 passes, while 2023-01-01 to
    // 2024-01-01 fails because the end must be strictly before.
    return later.isBefore(earlier.plusYears(1))
}

suspend fun runActivityBatch(
    activities: List<ActivityRecord>,
    shouldStop: () -> Boolean,
    upload: suspend (ActivityRecord) -> SyncResultItem,
    onResult: (SyncResultItem) -> Unit
) {
    activities.forEach { activity ->
        if (shouldStop()) return
        val item = upload(activity)
        onResult(item)
        // A rate-limited result is still reported before the batch stops.
        if (item.rateLimited) return
    }
}

fun recoverActivityBatch(results: List<SyncResultItem>): List<SyncResultItem> = results.map { item ->
    val staleStatus = item.status == SyncStatus.Completed &&
        item.activityID == null &&
        listOf("still being processed", "still processing", "等待处理", "正在处理").any {
            item.message.contains(it, ignoreCase = true)
        }
    // Items left Uploading, or Completed with no activity ID and a still-processing message,
    // become Submitted.
    if (item.status == SyncStatus.Uploading || staleStatus) {
        item.copy(
            status = SyncStatus.Submitted,
            message = "上传状态待确认，请先到 Strava 核实，避免重复提交。 / Upload status unknown; check Strava before retrying."
        )
    } else item
}
