/*
 * Builds JavaScript snippets that a WebView runs to fetch an allowed URL with the page's cookies,
 * and parses what the WebView sends back. fetchScript starts an async fetch and returns at once.
 * The fetch keeps its state in window.__vabridgeGarminInternationalRequests and its body bytes in
 * window.__vabridgeGarminInternationalBodies, both keyed by request ID. pollScript and
 * parsePollResult read that state until it completes, parseMetadataPayload checks the body size,
 * chunkScript and decodeChunk copy the body out as base64 slices, and cleanupScript deletes both
 * entries. Every raw result passes through decodeJavascriptString first.
 */
package com.dorsator.vabridge.services

import java.net.URI
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonPrimitive

object GarminInternationalWebFetchProtocol {
    /**
     * 49,152 bytes encode to exactly 65,536 base64 characters.
     */
    const val chunkByteCount: Int = 48 * 1024
    /**
     * 64 MiB (67,108,864 bytes), the largest body_byte_count parseMetadataPayload accepts.
     */
    const val maximumBodyByteCount: Int = 64 * 1024 * 1024

    /**
     * Throws IllegalArgumentException through require, or URISyntaxException from URI on a
     * malformed URL.
     */
    fun validate(request: GarminInternationalWebFetchRequest) {
        // Accepts 1 to 64 lowercase letters, digits or underscores, so "activity_list" passes and
        // "Activity-List" fails.
        require(Regex("[a-z0-9_]{1,64}").matches(request.operation)) {
            "Invalid Garmin International operation."
        }
        // Between 1 and 120 seconds, inclusive at both ends.
        require(request.timeoutMillis in 1_000..120_000) {
            "Invalid Garmin International request timeout."
        }
        val uri = URI(request.url)
        // If the scheme or host is null, the nullable equals returns false and the check fails.
        require(uri.scheme.equals("https", ignoreCase = true)) {
            "Garmin International requests require HTTPS."
        }
        require(uri.host.equals("connect.garmin.com", ignoreCase = true)) {
            "Unexpected Garmin International request host."
        }
        // orEmpty covers URIs that have no path.
        val path = uri.path.orEmpty()
        require(
            path.startsWith("/gc-api/activitylist-service/") ||
                path.startsWith("/gc-api/download-service/") ||
                path == "/gc-api/userprofile-service/userprofile/userProfileBase" ||
                path.isSingleSocialProfilePath() ||
                path.startsWith("/modern/currentuser-service/"),
        ) { "Unexpected Garmin International request path." }
    }

    /**
     * "/gc-api/userprofile-service/socialProfile/abc" passes, while ".../socialProfile/" (blank
     * remainder) and ".../socialProfile/a/b" (nested) fail.
     */
    private fun String.isSingleSocialProfilePath(): Boolean {
        val prefix = "/gc-api/userprofile-service/socialProfile/"
        if (!startsWith(prefix)) return false
        val remainder = removePrefix(prefix)
        return remainder.isNotBlank() && '/' !in remainder
    }

    /**
     * Runs validate again and rejects a null or whitespace-only token after trimming, so no script
     * is built for a request that would be refused.
     */
    fun fetchScript(request: GarminInternationalWebFetchRequest, requestID: String): String {
        validate(request)
        val csrfToken = request.csrfToken
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Garmin International request verifier is missing.")
        val requestURL = javascriptStringLiteral(request.url)
        val csrfLiteral = javascriptStringLiteral(csrfToken)
        // The outer function marks the request pending and returns true at once, before the fetch
        // finishes. The body is stored before the state becomes complete, so a poll that sees
        // complete can read chunks. Any status, such as 404, still counts as complete; only a
        // thrown error marks it failed, and then no body is stored.
        return """
            (function() {
              const requestID = ${javascriptStringLiteral(requestID)};
              window.__vabridgeGarminInternationalRequests = window.__vabridgeGarminInternationalRequests || Object.create(null);
              window.__vabridgeGarminInternationalRequests[requestID] = { state: 'pending' };
              (async function() {
              try {
                const response = await fetch($requestURL, {
                  method: 'GET',
                  credentials: 'include',
                  redirect: 'follow',
                  cache: 'no-store',
                  headers: {
                    'Accept': '*/*',
                    'connect-csrf-token': $csrfLiteral
                  }
                });
                const body = new Uint8Array(await response.arrayBuffer());
                window.__vabridgeGarminInternationalBodies = window.__vabridgeGarminInternationalBodies || Object.create(null);
                window.__vabridgeGarminInternationalBodies[requestID] = body;
                window.__vabridgeGarminInternationalRequests[requestID] = {
                  state: 'complete',
                  metadata: {
                    request_id: requestID,
                    status_code: response.status,
                    content_type: response.headers.get('content-type') || '',
                    response_url: response.url || '',
                    redirected: !!response.redirected,
                    body_byte_count: body.byteLength
                  }
                };
              } catch (error) {
                window.__vabridgeGarminInternationalRequests[requestID] = { state: 'failed' };
              }
              })();
              return true;
            })();
        """.trimIndent()
    }

    /**
     * Returns an empty string when the ID has no entry, which parsePollResult treats as pending.
     */
    fun pollScript(requestID: String): String =
        """
            (function() {
              const store = window.__vabridgeGarminInternationalRequests || {};
              const result = store[${javascriptStringLiteral(requestID)}];
              return result ? JSON.stringify(result) : '';
            })();
        """.trimIndent()

    /**
     * subarray clamps endExclusive to the body length. The page script throws if the body is
     * missing or already cleaned up.
     */
    fun chunkScript(requestID: String, offset: Int, endExclusive: Int): String {
        require(offset >= 0 && endExclusive >= offset)
        return """
            (function() {
              const store = window.__vabridgeGarminInternationalBodies || {};
              const body = store[${javascriptStringLiteral(requestID)}];
              if (!body) throw new Error('response body is unavailable');
              const bytes = body.subarray($offset, $endExclusive);
              let binary = '';
              for (let index = 0; index < bytes.length; index += 8192) {
                binary += String.fromCharCode.apply(null, bytes.subarray(index, Math.min(index + 8192, bytes.length)));
              }
              return btoa(binary);
            })();
        """.trimIndent()
    }

    /**
     * The || {} fallbacks keep the deletes from throwing when neither map exists yet.
     */
    fun cleanupScript(requestID: String): String =
        "delete (window.__vabridgeGarminInternationalBodies || {})[${javascriptStringLiteral(requestID)}]; " +
            "delete (window.__vabridgeGarminInternationalRequests || {})[${javascriptStringLiteral(requestID)}]; true;"

    /**
     * A missing or unknown state, including "pending", yields a not-completed result. "complete"
     * without metadata throws NoSuchElementException from getValue.
     */
    fun parsePollResult(rawJavascriptResult: String?): GarminInternationalWebFetchPollResult {
        val payload = decodeJavascriptString(rawJavascriptResult)
        if (payload.isBlank()) return GarminInternationalWebFetchPollResult(false, false)
        val pollJson = Json.parseToJsonElement(payload).jsonObject
        return when (pollJson["state"]?.jsonPrimitive?.contentOrNull) {
            "complete" -> GarminInternationalWebFetchPollResult(
                completed = true,
                failed = false,
                metadataPayload = pollJson.getValue("metadata").toString(),
            )
            "failed" -> GarminInternationalWebFetchPollResult(true, true)
            else -> GarminInternationalWebFetchPollResult(false, false)
        }
    }

    fun parseMetadata(rawJavascriptResult: String?): GarminInternationalWebFetchMetadata =
        parseMetadataPayload(decodeJavascriptString(rawJavascriptResult))

    /**
     * request_id, status_code and body_byte_count are required, and .int throws when the value is
     * not an integer. The other fields fall back to "" or false.
     */
    fun parseMetadataPayload(payload: String): GarminInternationalWebFetchMetadata {
        val metadataJson = Json.parseToJsonElement(payload).jsonObject
        val byteCount = metadataJson.getValue("body_byte_count").jsonPrimitive.int
        require(byteCount in 0..maximumBodyByteCount) { "Garmin International response is too large." }
        return GarminInternationalWebFetchMetadata(
            requestID = metadataJson.getValue("request_id").jsonPrimitive.content,
            statusCode = metadataJson.getValue("status_code").jsonPrimitive.int,
            contentType = metadataJson["content_type"]?.jsonPrimitive?.contentOrNull ?: "",
            responseUrl = metadataJson["response_url"]?.jsonPrimitive?.contentOrNull ?: "",
            redirected = metadataJson["redirected"]?.jsonPrimitive?.boolean ?: false,
            bodyByteCount = byteCount,
        )
    }

    /**
     * The basic decoder throws IllegalArgumentException on characters outside the standard base64
     * alphabet.
     */
    fun decodeChunk(rawJavascriptResult: String?): ByteArray =
        Base64.getDecoder().decode(decodeJavascriptString(rawJavascriptResult))

    /**
     * The WebView reports a script result as JSON, so a returned string comes back quoted. For
     * example, "\"abc\"" decodes to abc. A null result, or the text "null", throws.
     */
    internal fun decodeJavascriptString(rawJavascriptResult: String?): String {
        if (rawJavascriptResult == null || rawJavascriptResult == "null") {
            throw IllegalStateException("Garmin International WebView returned no result.")
        }
        // A non-string primitive such as true yields its text "true", and an object or array
        // throws.
        return Json.parseToJsonElement(rawJavascriptResult).jsonPrimitive.content
    }

    /**
     * A JSON string literal is also a valid JavaScript literal, so quotes and backslashes in the
     * value are escaped rather than ending the literal early.
     */
    private fun javascriptStringLiteral(value: String): String = JsonPrimitive(value).toString()
}
