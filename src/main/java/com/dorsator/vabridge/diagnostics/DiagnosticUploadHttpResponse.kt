package com.dorsator.vabridge.diagnostics

/**
 * Declared private, so it is visible only inside this file.
 */
private data class DiagnosticUploadHttpResponse(
    val statusCode: Int,
    val body: String
)
