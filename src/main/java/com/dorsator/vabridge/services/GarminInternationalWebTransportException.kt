/*
 * An IllegalStateException with a short category string that the transport reports as the failure
 * category.
 */
package com.dorsator.vabridge.services

internal class GarminInternationalWebTransportException(
    val category: String,
    message: String,
) : IllegalStateException(message)
