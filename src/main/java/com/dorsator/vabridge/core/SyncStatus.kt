/*
 * Lists the six states an activity sync can report, from Pending to Failed.
 */
package com.dorsator.vabridge.core

enum class SyncStatus {
    Pending,
    Uploading,
    Submitted,
    Completed,
    Skipped,
    Failed
}
