package com.dorsator.vabridge.services

/**
 * One file taken out of a Garmin archive; dataType is "fit", "tcx" or "gpx".
 */
internal class ExtractedUploadFile(
    val fileName: String,
    val mimeType: String,
    val dataType: String,
    val bytes: ByteArray,
)
