package com.dorsator.vabridge.diagnostics

/**
 * Internal: built and read by DiagnosticUploadService.
 */
internal data class DiagnosticUploadHttpResponse(
    val statusCode: Int,
    val body: String
)
