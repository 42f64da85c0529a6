/*
 * Passes any error to the service's markStravaAuthorizationInvalid wherever a (Throwable) -> Unit
 * callback is expected.
 */
package com.dorsator.vabridge.services

internal class StravaAwaitApiStringErrorHandler(private val service: StravaService) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        service.markStravaAuthorizationInvalid(error)
    }
}
