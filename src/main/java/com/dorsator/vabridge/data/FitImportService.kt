/*
 * Declares suspending calls to submit an imported FIT file's bytes, check an upload by numeric ID,
 * authorize, and report success.
 */
package com.dorsator.vabridge.data

interface FitImportService {
    suspend fun submitImportedFIT(
        fileName: String,
        bytes: ByteArray,
        externalID: String,
    ): FitImportUploadResult

    suspend fun checkImportedFITUpload(uploadID: Long): FitImportUploadResult

    suspend fun authorizeImportedFIT()

    suspend fun reportImportedFITSuccess()
}
