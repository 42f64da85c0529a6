/*
 * Poll outcome: both flags false means pending, both true means failed, and completion carries the
 * metadata JSON text.
 */
package com.dorsator.vabridge.services

data class GarminInternationalWebFetchPollResult(
    val completed: Boolean,
    val failed: Boolean,
    val metadataPayload: String? = null,
)
