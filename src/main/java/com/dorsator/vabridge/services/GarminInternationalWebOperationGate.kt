/*
 * Lets only one suspending operation run at a time by using a mutex. A single timeout limits each
 * call, and it counts the time spent waiting for the lock as well as the work itself.
 */
package com.dorsator.vabridge.services

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

internal class GarminInternationalWebOperationGate {
    private val mutex = Mutex()

    suspend fun <T> run(timeoutMillis: Long, operation: suspend () -> T): T =
        withTimeout(timeoutMillis) {
            mutex.withLock { operation() }
        }
}
