package com.dorsator.vabridge.diagnostics

/**
 * A logger that discards every event.
 */
object NoOpDiagnosticLogger : DiagnosticLogger {
    /**
     * Every event and its details are accepted and dropped without inspection.
     */
    override fun record(event: String, details: Map<String, Any?>) {
        // Do nothing.
    }
}
