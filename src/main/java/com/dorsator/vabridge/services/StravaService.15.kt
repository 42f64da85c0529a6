package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.data.FitImportService

class StravaService : FitImportService {

    private data class StravaTokenPayload(
        val accessToken: String,
        val athleteID: String?,
        val refreshToken: String?,
        val expiresAtEpochSeconds: Long,
        val accountDisplayName: String?,
        val backendSessionToken: String?,
        val connectionState: StravaConnectionState,
    )

    /**
     * Data-class equality compares the bytes array by reference, so two uploads with identical
     * content are not equal.
     */
    private data class UploadFile(
        val fileName: String,
        val mimeType: String,
        val dataType: String,
        val bytes: ByteArray,
    )

    private data class UploadStatus(
        val id: Long?,
        val status: String?,
        val error: String?,
        val activityID: Long?,
    )
}
