/*
 * Keeps a JSON Lines log under a byte cap: append flattens each entry to a single line and appends
 * it, and when the file then exceeds the cap it is rewritten with only the newest whole lines that
 * fit. Each public method holds the same lock, so within one instance appends, reads, size checks
 * and clearing never interleave.
 */
package com.dorsator.vabridge.diagnostics

import java.io.File
import java.io.FileOutputStream

/**
 * A rolling JSONL file that keeps a maximum size by dropping oldest complete lines.
 */
internal class RollingJsonlFile(
    private val file: File,
    private val maxBytes: Int
) {
    private val lock = Any()

    fun append(jsonLine: String) = synchronized(lock) {
        // Line breaks become spaces so each entry is exactly one line, which the line-based
        // trimming depends on.
        val line = jsonLine.replace('\n', ' ').replace('\r', ' ')
        val payload = line.toByteArray(Charsets.UTF_8) + byteArrayOf('\n'.code.toByte())
        // An entry that alone exceeds maxBytes, such as 120 bytes against a cap of 100, is
        // silently dropped.
        if (payload.size > maxBytes) return@synchronized
        file.parentFile?.mkdirs()
        file.appendBytes(payload)
        if (file.length() > maxBytes) retainNewestCompleteLines()
    }

    fun readBytes(): ByteArray = synchronized(lock) {
        if (file.exists()) file.readBytes() else ByteArray(0)
    }

    fun sizeBytes(): Long = synchronized(lock) {
        if (file.exists()) file.length() else 0L
    }

    fun clear() = synchronized(lock) {
        if (file.exists() && !file.delete()) {
            throw IllegalStateException("Unable to clear diagnostic log file.")
        }
    }

    private fun retainNewestCompleteLines() {
        val newestLinesWithinBudget = ArrayDeque<ByteArray>()
        var retainedBytes = 0
        // Walks lines newest first and stops at the first that does not fit, so only a contiguous
        // tail is kept; with cap 100 and 40-byte lines A, B, C, only B and C remain.
        for (line in file.readLines(Charsets.UTF_8).asReversed()) {
            val payload = line.toByteArray(Charsets.UTF_8) + byteArrayOf('\n'.code.toByte())
            if (retainedBytes + payload.size > maxBytes) break
            newestLinesWithinBudget.addFirst(payload)
            retainedBytes += payload.size
        }

        // Write the retained lines to a temporary file, then rename it over the log.
        val temporaryFile = File(file.parentFile, "${file.name}.tmp")
        temporaryFile.outputStream().use { output ->
            newestLinesWithinBudget.forEach(output::write)
        }
        if (!temporaryFile.renameTo(file)) {
            throw IllegalStateException("Unable to rotate diagnostic log file.")
        }
    }
}
