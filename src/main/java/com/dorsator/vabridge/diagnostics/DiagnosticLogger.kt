/*
 * One-method sink for named events with detail maps; DiagnosticLogStore implements it.
 */
package com.dorsator.vabridge.diagnostics

interface DiagnosticLogger {
    fun record(event: String, details: Map<String, Any?>)
}
