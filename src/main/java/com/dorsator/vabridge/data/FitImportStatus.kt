/*
 * Serializable set of states that a FIT import task can be in.
 */
package com.dorsator.vabridge.data

import kotlinx.serialization.Serializable

@Serializable
enum class FitImportStatus {
    Ready,
    Submitting,
    Processing,
    Completed,
    Duplicate,
    Failed,
    Uncertain,
}
