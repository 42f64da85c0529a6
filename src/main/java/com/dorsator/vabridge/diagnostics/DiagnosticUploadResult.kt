/*
 * A status code plus a stored filename and diagnostic ID, each possibly null.
 */
package com.dorsator.vabridge.diagnostics

data class DiagnosticUploadResult(
    val statusCode: Int,
    val storedFilename: String?,
    val diagnosticId: String?
)
