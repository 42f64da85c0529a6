/*
 * Runs three backend features end to end against BackendStub: the home notice, the app update
 * check and the diagnostic log upload. The upload needs a connected Strava account, because it
 * authenticates with that account's session token.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.diagnostics.DiagnosticUploadMetadata
import com.dorsator.vabridge.stubs.BackendStub
import com.dorsator.vabridge.stubs.StravaStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendAppServicesTest {
    @Test
    fun homeNoticeAppUpdateAndDiagnosticsUpload() = runBlocking {
        val (repository, services) = newServices()
        BackendStub.publishNotice(JSONObject().put("id", "n1").put("contentZh", "服务维护通知").put("publishedAt", "2026-12-01"))
        // The dismissal key joins the notice id and its publishedAt value with two colons.
        assertEquals("n1::2026-12-01", services.homeNotice.fetchActiveNotice()!!.dismissalKey)
        BackendStub.publishRelease(BackendStub.Release("2.2.0", "https://downloads.invalid/vabridge-2.2.0.apk", null))
        assertEquals("2.2.0", services.appUpdate.fetchAvailableUpdate("2.1.4")!!.latestVersion)
        // No update is offered when the installed version equals the published one.
        assertNull(services.appUpdate.fetchAvailableUpdate("2.2.0"))

        services.connectStrava(StravaStub.Athlete(2201, "Qian", "Bo"))
        val log = "{\"event\":\"strava.sync_upload_started\"}\n"
        val metadata = DiagnosticUploadMetadata("android", "2.1.4", "28", "15", "Pixel", "zh-CN", "install-1", "Qian Bo")
        // The upload authenticates with the backend session token that connectStrava saved in the
        // repository.
        val result = services.diagnostics.upload(log.toByteArray(), repository.state.value.stravaAuthState.backendSessionToken!!, metadata)
        // The stored filename is built from the platform, the athlete id and the log's position in
        // BackendStub.diagnosticLogs.
        assertEquals("android-2201-${BackendStub.diagnosticLogs.size}.ndjson", result.storedFilename)
        assertEquals(log, BackendStub.diagnosticLogs.last().second)
        // The athlete name header is percent-encoded, so the space in the name becomes %20.
        assertEquals("Qian%20Bo", BackendStub.diagnosticLogs.last().first["x-vabridge-strava-athlete-name"])
    }
}
