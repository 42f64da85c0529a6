package com.dorsator.vabridge.services

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive

internal suspend fun <T> runGarminInternationalCatching(
    block: suspend () -> T,
): Result<T> {
    return try {
        Result.success(block())
    } catch (cancellation: TimeoutCancellationException) {
        // A timeout is only reported as a failure while the caller itself is still active.
        if (!coroutineContext.isActive) throw cancellation
        Result.failure(cancellation)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
}
