/*
 * Covers GarminInternationalWebFetchProtocol. It vets fetch requests aimed at the international
 * Garmin Connect site, builds the scripts that run those requests in a WebView, and parses what
 * the scripts return: the poll state, the response metadata and the base64 body read back in
 * chunks.
 */
package com.dorsator.vabridge.services

import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GarminInternationalWebFetchProtocolTest {
    /**
     * The defaults give a request that passes: the activity_list operation, a 30-second timeout
     * and a CSRF token.
     */
    private fun request(url: String, operation: String = "activity_list", timeout: Long = 30_000, csrf: String? = "token") =
        GarminInternationalWebFetchRequest(operation, url, csrf, GarminInternationalWebResponseKind.Text, timeout)

    /**
     * A request counts as rejected when validate throws.
     */
    private fun rejected(request: GarminInternationalWebFetchRequest) =
        runCatching { GarminInternationalWebFetchProtocol.validate(request) }.isFailure

    @Test
    fun requestRules() {
        val base = "https://connect.garmin.com"
        assertFalse(rejected(request("$base/gc-api/activitylist-service/activities/search/activities?limit=1")))
        assertFalse(rejected(request("$base/gc-api/userprofile-service/socialProfile/ada")))
        // Only the allowed path shapes pass. Refused cases are one extra segment after the profile
        // name, plain HTTP, the China host, the upload service, an operation name that does not
        // match the path, and a 999 ms timeout.
        assertTrue(rejected(request("$base/gc-api/userprofile-service/socialProfile/ada/x")))
        assertTrue(rejected(request("http://connect.garmin.com/gc-api/download-service/files/activity/1")))
        assertTrue(rejected(request("https://connect.garmin.cn/gc-api/download-service/files/activity/1")))
        assertTrue(rejected(request("$base/gc-api/upload-service/upload")))
        assertTrue(rejected(request("$base/gc-api/download-service/x", operation = "Download")))
        assertTrue(rejected(request("$base/gc-api/download-service/x", timeout = 999)))
        // The verifier is embedded as a quoted literal and must be present.
        val script = GarminInternationalWebFetchProtocol.fetchScript(request("$base/gc-api/download-service/x", csrf = " a'\"b "), "id-1")
        // The token is trimmed and written as a double-quoted string with its inner double quote
        // escaped, while the single quote stays as it is.
        assertTrue(script.contains("'connect-csrf-token': \"a'\\\"b\""))
        // A token that is blank after trimming is refused.
        assertTrue(runCatching { GarminInternationalWebFetchProtocol.fetchScript(request("$base/gc-api/download-service/x", csrf = " "), "id") }.isFailure)
    }

    @Test
    fun pollAndMetadataParsing() {
        val protocol = GarminInternationalWebFetchProtocol
        // An empty string result means the fetch is still running. A failed state counts as both
        // completed and failed.
        assertEquals(GarminInternationalWebFetchPollResult(false, false), protocol.parsePollResult("\"\""))
        assertEquals(GarminInternationalWebFetchPollResult(true, true), protocol.parsePollResult("\"{\\\"state\\\":\\\"failed\\\"}\""))
        val complete = protocol.parsePollResult(
            "\"{\\\"state\\\":\\\"complete\\\",\\\"metadata\\\":{\\\"request_id\\\":\\\"r1\\\",\\\"status_code\\\":200,\\\"body_byte_count\\\":5}}\"",
        )
        assertTrue(complete.completed && !complete.failed)
        assertEquals(
            GarminInternationalWebFetchMetadata("r1", 200, "", "", false, 5),
            protocol.parseMetadataPayload(complete.metadataPayload!!),
        )
        // A body one byte past 64 MiB, that is 67,108,865 bytes, is refused.
        val tooLarge = """{"request_id":"r1","status_code":200,"body_byte_count":${64 * 1024 * 1024 + 1}}"""
        assertTrue(runCatching { protocol.parseMetadataPayload(tooLarge) }.isFailure)
        assertTrue(runCatching { protocol.parseMetadata("null") }.isFailure)
    }

    @Test
    fun chunkedBody() {
        // The body is one full chunk plus ten bytes, so it needs two chunks.
        val body = ByteArray(GarminInternationalWebFetchProtocol.chunkByteCount + 10) { it.toByte() }
        val first = body.copyOfRange(0, GarminInternationalWebFetchProtocol.chunkByteCount)
        // WebView hands back the script's string result JSON-quoted.
        val raw = "\"" + Base64.getEncoder().encodeToString(first) + "\""
        // 65,536 base64 characters with no padding means chunkByteCount is 49,152 bytes, since
        // 49,152 / 3 × 4 = 65,536.
        assertEquals(65_536, raw.length - 2)
        assertArrayEquals(first, GarminInternationalWebFetchProtocol.decodeChunk(raw))
        // The second chunk covers the ten bytes that are left, from 49,152 up to 49,162.
        assertTrue(GarminInternationalWebFetchProtocol.chunkScript("r1", 49_152, 49_162).contains("body.subarray(49152, 49162)"))
        // An end offset before the start offset is refused.
        assertTrue(runCatching { GarminInternationalWebFetchProtocol.chunkScript("r1", 10, 5) }.isFailure)
    }
}
