/*
 * Picks one uploadable activity file out of zip bytes. While walking the stream, it reads every
 * non-directory entry with a .fit, .tcx or .gpx extension (ignoring case) fully into memory. It
 * then returns the first entry in archive order of the best format available, FIT before TCX
 * before GPX, or null when none matches.
 */
package com.dorsator.vabridge.services

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

internal object GarminZipUploadFileExtractor {
    fun extractPreferred(data: ByteArray): ExtractedUploadFile? {
        val entries = buildList {
            ZipInputStream(ByteArrayInputStream(data)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (!entry.isDirectory) {
                        // Drops any folder prefix, so "rides/a.fit" becomes "a.fit". If the
                        // stripped name would be blank, the full name is kept.
                        val fileName = entry.name.substringAfterLast('/').ifBlank { entry.name }
                        val format = uploadFormat(fileName)
                        if (format != null) add(
                            ExtractedUploadFile(
                                fileName = fileName,
                                mimeType = if (format == "fit") "application/octet-stream" else "application/xml",
                                dataType = format,
                                bytes = zip.readBytes(),
                            ),
                        )
                    }
                    // Skips any unread bytes of entries that were not kept before moving on to the
                    // next entry.
                    zip.closeEntry()
                }
            }
        }
        for (preferredFormat in listOf("fit", "tcx", "gpx")) {
            entries.firstOrNull { entry -> entry.dataType == preferredFormat }?.let { return it }
        }
        return null
    }

    private fun uploadFormat(fileName: String): String? = when {
        fileName.endsWith(".fit", true) -> "fit"
        fileName.endsWith(".tcx", true) -> "tcx"
        fileName.endsWith(".gpx", true) -> "gpx"
        else -> null
    }
}
