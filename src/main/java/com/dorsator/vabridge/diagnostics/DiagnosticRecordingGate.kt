/*
 * Runs a block only when the predicate, checked on each call, returns true.
 */
package com.dorsator.vabridge.diagnostics

class DiagnosticRecordingGate(private val isEnabled: () -> Boolean) {
    fun runIfEnabled(block: () -> Unit) {
        if (isEnabled()) block()
    }
}
