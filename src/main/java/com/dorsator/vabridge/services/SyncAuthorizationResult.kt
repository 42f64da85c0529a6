/*
 * Whether a sync may proceed, together with an accompanying message.
 */
package com.dorsator.vabridge.services

data class SyncAuthorizationResult(
    val allowed: Boolean,
    val message: String,
)
