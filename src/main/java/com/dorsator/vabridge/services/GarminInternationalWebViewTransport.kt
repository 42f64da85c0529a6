package com.dorsator.vabridge.services

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

// Suspends until the registered callback delivers a value; an exception thrown while
// registering resumes the caller with that exception instead.
internal suspend fun <T> awaitGarminInternationalWebCallback(
    register: ((T) -> Unit) -> Unit,
): T = suspendCancellableCoroutine { continuation ->
    try {
        // The callback may fire late or more than once. Only the first value while active resumes
        // the caller, because a second resume would throw.
        register { value ->
            if (continuation.isActive) {
                continuation.resume(value)
            }
        }
    } catch (e: Exception) {
        // If the callback already resumed before register threw, the exception is dropped.
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }
}
