/*
 * Groups three nullable values, all defaulting to null: two Long IDs and error text.
 */
package com.dorsator.vabridge.data

data class FitImportUploadResult(
    val uploadID: Long? = null,
    val activityID: Long? = null,
    val error: String? = null,
)
