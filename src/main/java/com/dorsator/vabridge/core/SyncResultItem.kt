/*
 * Serializable record of one activity's sync outcome: its status, a message, and optional upload,
 * activity and account identifiers.
 */
package com.dorsator.vabridge.core

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class SyncResultItem(
    val id: String = UUID.randomUUID().toString(),
    val activity: ActivityRecord,
    val status: SyncStatus,
    val message: String,
    val uploadID: Long? = null,
    val activityID: Long? = null,
    val targetAccountID: String? = null,
    val rateLimited: Boolean = false
)
