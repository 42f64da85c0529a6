/*
 * Masks secrets in diagnostic data in two places: when an event is recorded (redactObject,
 * redactText) and when stored NDJSON is read back (sanitizeNdjson). A key that isSensitiveKey
 * flags has its whole value replaced with [REDACTED]. Other string values go through redactText,
 * which masks bearer tokens, name=value secrets, three-part dotted tokens and sensitive query
 * parameters, in that order. Nested maps, iterables and JSON arrays and objects are walked
 * recursively.
 */
package com.dorsator.vabridge.diagnostics

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object DiagnosticRedactor {
    private const val REDACTED = "[REDACTED]"
    private val json = Json { ignoreUnknownKeys = true }
    private val sensitiveKey = Regex(
        "(?i)(cookie|authorization|token|csrf|password|passwd|secret|session[_-]?id|credential)"
    )
    /**
     * These match only whole normalized keys, so a key such as country_code is not masked by them.
     */
    private val sensitiveCodeKeys = setOf("code", "oauth_code", "authorization_code")
    private val diagnosticCodeKeys = setOf("status_code", "error_code")
    private val namedSecret = Regex(
        "(?i)(cookie|authorization|token|access[_-]?token|refresh[_-]?token|session[_-]?token|csrf(?:[_-]?token)?|password|passwd|secret)\\s*([:=])\\s*([^\\s,;&]+)"
    )
    private val bearer = Regex("""(?i)bearer\s+[A-Za-z0-9._~+/-]+=*""")
    /**
     * Each of the three dot-separated segments needs 16 or more base64url characters, with no such
     * character directly before or after.
     */
    private val jwt = Regex("""(?<![A-Za-z0-9_-])[A-Za-z0-9_-]{16,}\.[A-Za-z0-9_-]{16,}\.[A-Za-z0-9_-]{16,}(?![A-Za-z0-9_-])""")
    private val sensitiveQuery = Regex("(?i)([?&](?:token|access_token|refresh_token|csrf|password|secret|ticket|code)=)[^&#\\s]+")

    fun redactObject(values: Map<String, Any?>): JsonObject = buildJsonObject {
        values.forEach { (key, value) ->
            put(key, if (isSensitiveKey(key)) JsonPrimitive(REDACTED) else redactValue(value))
        }
    }

    /**
     * The order matters. For "Authorization: Bearer xyz", the bearer rule gives "Authorization:
     * Bearer [REDACTED]". namedSecret then takes "Bearer" as the value, giving
     * "Authorization:[REDACTED] [REDACTED]", with the spaces after the colon dropped.
     */
    fun redactText(value: String): String {
        return value
            .replace(bearer, "Bearer $REDACTED")
            .replace(namedSecret) { match ->
                "${match.groupValues[1]}${match.groupValues[2]}$REDACTED"
            }
            .replace(jwt, REDACTED)
            .replace(sensitiveQuery) { match ->
                "${match.groupValues[1]}$REDACTED"
            }
    }

    fun sanitizeNdjson(bytes: ByteArray): ByteArray {
        // Empty input is returned unchanged. Otherwise blank lines are dropped and the output
        // always ends with a newline.
        if (bytes.isEmpty()) return bytes
        return String(bytes, Charsets.UTF_8)
            .lineSequence()
            .filter { it.isNotBlank() }
            .map { line ->
                runCatching {
                    redactJson(json.parseToJsonElement(line)).toString()
                }.getOrElse {
                    // A line that fails to parse is replaced by a fixed placeholder event, so its
                    // raw text is never returned.
                    buildJsonObject {
                        put("event", "diagnostics.invalid_log_line")
                    }.toString()
                }
            }
            .joinToString("\n", postfix = "\n")
            .toByteArray(Charsets.UTF_8)
    }

    private fun redactJson(value: JsonElement): JsonElement = when (value) {
        is JsonObject -> buildJsonObject {
            value.forEach { (key, nested) ->
                put(key, if (isSensitiveKey(key)) JsonPrimitive(REDACTED) else redactJson(nested))
            }
        }
        is JsonArray -> JsonArray(value.map(::redactJson))
        is JsonPrimitive -> {
            // Only string primitives are scanned; numbers and booleans pass through unchanged.
            if (value.isString) JsonPrimitive(redactText(value.content)) else value
        }
        JsonNull -> JsonNull
    }

    private fun redactValue(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(redactText(value))
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Map<*, *> -> redactObject(value.entries.associate { it.key.toString() to it.value })
        is Iterable<*> -> JsonArray(value.map(::redactValue))
        else -> JsonPrimitive(redactText(value.toString()))
    }

    private fun isSensitiveKey(key: String): Boolean {
        // For example, "Session-ID " becomes "session_id" and is masked, and "status-code" becomes
        // "status_code" and is exempt.
        val normalized = key.trim().lowercase().replace('-', '_')
        // Status and error codes are diagnostic values, not secrets.
        if (normalized in diagnosticCodeKeys) return false
        // containsMatchIn matches substrings, so any key that contains a listed word, such as
        // token_count, is masked.
        return normalized in sensitiveCodeKeys || sensitiveKey.containsMatchIn(normalized)
    }
}
