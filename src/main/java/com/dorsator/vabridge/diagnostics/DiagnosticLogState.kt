/*
 * Snapshot of the unlock flag, the recording flag and the current log file size in bytes.
 */
package com.dorsator.vabridge.diagnostics

data class DiagnosticLogState(
    val isUnlocked: Boolean,
    val isRecordingEnabled: Boolean,
    val fileSizeBytes: Long
)
