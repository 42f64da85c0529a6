/*
 * Records diagnostic events as redacted JSON lines in a size-capped rolling file, and publishes
 * the unlock flag, recording flag and file size as a StateFlow. Both flags are kept in private
 * shared preferences. Each change writes preferences or the file, then reloads the whole state, so
 * observers also see the new size. Recording needs unlocking first, and uploadPayload sanitizes
 * the stored lines again before returning them.
 */
package com.dorsator.vabridge.diagnostics

import android.content.Context
import com.dorsator.vabridge.BuildConfig
import androidx.core.content.edit
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DiagnosticLogStore(context: Context) : DiagnosticLogger {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val rollingFile = RollingJsonlFile(
        File(context.filesDir, "diagnostics/vabridge-diagnostics.jsonl"),
        MAX_LOG_FILE_BYTES
    )
    private val lock = Any()
    /**
     * rollingFile must be declared above this line, because loadState reads its size during
     * construction.
     */
    private val _state = MutableStateFlow(loadState())
    /**
     * The gate reads the flow at every call, so a change to recording takes effect on the next
     * record.
     */
    private val recordingGate = DiagnosticRecordingGate { _state.value.isRecordingEnabled }
    val state: StateFlow<DiagnosticLogState> = _state.asStateFlow()

    fun unlock() {
        if (_state.value.isUnlocked) return

        preferences.edit {
            putBoolean(KEY_UNLOCKED, true)
        }
        refreshState()
    }

    fun setRecordingEnabled(enabled: Boolean) {
        // While the store is locked, a call that enables or disables recording is ignored.
        if (!_state.value.isUnlocked) return
        if (enabled) {
            preferences.edit {
                putBoolean(KEY_RECORDING_ENABLED, true)
            }
            // The state is refreshed before record, so the gate already sees recording enabled and
            // the enabling event itself is logged.
            refreshState()
            record("diagnostics.recording_enabled", emptyMap())
        } else {
            preferences.edit {
                putBoolean(KEY_RECORDING_ENABLED, false)
            }
            // No event is logged for disabling, since the gate is already closed.
            refreshState()
        }
    }

    fun refreshFileSize() {
        refreshState()
    }

    fun clearCurrentFile() {
        synchronized(lock) {
            rollingFile.clear()
        }
        refreshState()
    }

    fun uploadPayload(): ByteArray = synchronized(lock) {
        val sanitized = DiagnosticRedactor.sanitizeNdjson(rollingFile.readBytes())
        // The check uses the sanitized bytes because redaction and line replacement change the
        // size; above 2,097,152 bytes require throws IllegalArgumentException.
        require(sanitized.size <= MAX_UPLOAD_BYTES) {
            "Diagnostic log exceeds the 2 MiB upload limit."
        }
        sanitized
    }

    override fun record(event: String, details: Map<String, Any?>) {
        recordingGate.runIfEnabled {
            val entry = buildJsonObject {
                put("timestamp", Instant.now().toString())
                put("platform", "android")
                put("app_version", BuildConfig.VERSION_NAME)
                put("app_build", BuildConfig.VERSION_CODE)
                put("event", DiagnosticRedactor.redactText(event))
                put("details", DiagnosticRedactor.redactObject(details))
            }
            // Only the file append is locked; the JSON entry is built outside it.
            synchronized(lock) {
                rollingFile.append(entry.toString())
            }
            refreshState()
        }
    }

    private fun loadState(): DiagnosticLogState {
        return DiagnosticLogState(
            isUnlocked = preferences.getBoolean(KEY_UNLOCKED, false),
            isRecordingEnabled = preferences.getBoolean(KEY_RECORDING_ENABLED, false),
            fileSizeBytes = rollingFile.sizeBytes()
        )
    }

    private fun refreshState() {
        _state.value = loadState()
    }

    companion object {
        const val MAX_LOG_FILE_BYTES = 1_500_000
        const val MAX_UPLOAD_BYTES = 2 * 1024 * 1024
        private const val PREFERENCES_NAME = "vabridge_diagnostics"
        private const val KEY_UNLOCKED = "diagnosticsUnlocked"
        private const val KEY_RECORDING_ENABLED = "diagnosticRecordingEnabled"
    }
}
