/*
 * IOException subtype meaning the Strava authorization must be renewed by reconnecting.
 */
package com.dorsator.vabridge.services

import java.io.IOException

class StravaAuthorizationException(message: String, cause: Throwable? = null) :
    IOException(message, cause)
