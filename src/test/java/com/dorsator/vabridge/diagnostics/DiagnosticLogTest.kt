/*
 * Checks two parts of diagnostic logging. DiagnosticLogStore drops events recorded before it is
 * unlocked with recording on, and it redacts secret values in the events it keeps.
 * RollingJsonlFile trims its file from the oldest line so the bytes stay within a size cap.
 */
package com.dorsator.vabridge.diagnostics

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticLogTest {
    @Test
    fun recordedEventsAreRedactedOnlyWhileRecording() {
        val store = DiagnosticLogStore(ApplicationProvider.getApplicationContext())
        // This event is recorded before unlock() and setRecordingEnabled(true), so the upload
        // payload must not contain it.
        store.record("before.unlock", emptyMap())
        store.unlock()
        store.setRecordingEnabled(true)
        store.record(
            "sync.request",
            mapOf(
                "password" to "hunter2",
                "url" to "https://x.test/cb?code=abc123&state=s1",
                "header" to "Authorization: Bearer abc.def-ghi"
            )
        )
        val payload = String(store.uploadPayload())
        assertFalse(payload.contains("before.unlock"))
        assertTrue(payload.contains("sync.request"))
        listOf("hunter2", "abc123", "abc.def-ghi").forEach { assertFalse(it, payload.contains(it)) }
        // Only the secret values are removed: the non-secret state parameter in the same query
        // survives redaction.
        assertTrue(payload.contains("state=s1"))
        assertTrue(store.state.value.fileSizeBytes > 0)
    }

    @Test
    fun rollingFileKeepsTheNewestCompleteLinesWithinItsCap() {
        val file = File(Files.createTempDirectory("log").toFile(), "log.jsonl")
        val rolling = RollingJsonlFile(file, 30)
        // The cap is 30 bytes. Each of these lines is 8 bytes with its newline, so four lines need
        // 32 bytes and the oldest is dropped, leaving 24.
        listOf("""{"n":1}""", """{"n":2}""", """{"n":3}""", """{"n":4}""").forEach(rolling::append)
        // A 41-byte line cannot fit under the cap at all. The expected content shows it is not
        // written, and the three kept lines are not dropped to make room for it.
        rolling.append("x".repeat(40))
        assertEquals("{\"n\":2}\n{\"n\":3}\n{\"n\":4}\n", String(rolling.readBytes()))
    }
}
