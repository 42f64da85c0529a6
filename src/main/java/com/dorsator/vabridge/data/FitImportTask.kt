/*
 * Holds one imported FIT file, its summary and its import progress as a serializable value.
 */
package com.dorsator.vabridge.data

import com.dorsator.vabridge.services.FitImportSummary
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults give each new task a random UUID id, Ready status and null IDs.
 */
@Serializable
data class FitImportTask(
    val id: String = UUID.randomUUID().toString(),
    val fileName: String,
    val byteCount: Int,
    val summary: FitImportSummary,
    val convertCoordinates: Boolean = false,
    val status: FitImportStatus = FitImportStatus.Ready,
    val uploadID: Long? = null,
    val activityID: Long? = null,
    val accountID: String? = null,
    val message: String? = null,
    val successReportAttempted: Boolean = false,
)
