/*
 * Reads a positive Strava ID, preferring a numeric string in preferredString, then value as a
 * String, Int or Long; "0" and -5 give null.
 */
package com.dorsator.vabridge.services

internal fun decodeStravaID(value: Any?, preferredString: Any? = null): Long? {
    (preferredString as? String)?.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
    val primaryValue = when (value) {
        is String -> value.toLongOrNull()
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }
    return primaryValue?.takeIf { it > 0L }
}
