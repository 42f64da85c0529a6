/*
 * IOException that keeps the HTTP status code and response body alongside its message.
 */
package com.dorsator.vabridge.services

import java.io.IOException

class HttpStatusException(
    val statusCode: Int,
    val responseBody: String,
    message: String,
) : IOException(message)
