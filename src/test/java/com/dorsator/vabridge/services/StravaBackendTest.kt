/*
 * Tests the Strava service's calls to the backend: the minimum app version, the per-account sync
 * gate, and reporting finished syncs, which raises the lifetime count kept in the repository.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.stubs.BackendStub
import com.dorsator.vabridge.stubs.StravaStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StravaBackendTest {
    /**
     * A single Coros activity is enough for both the sync gate and the success report.
     */
    private val activity = ActivityRecord(sourceID = "1", source = ExternalPlatform.Coros, title = "Ride", startTimeEpochSeconds = 1_780_000_000)

    @Test
    fun versionRequirementSyncGateAndSyncSuccessGoThroughTheBackend() = runBlocking {
        val (repository, services) = newServices()
        services.connectStrava(StravaStub.Athlete(2101, "Zhao", "Lei"))
        BackendStub.minimumVersion = "2.2.0"
        // BackendStub is shared across tests, so the minimum version is cleared in finally even if
        // the refresh throws.
        try {
            services.strava.refreshVersionRequirement()
        } finally {
            BackendStub.minimumVersion = null
        }
        assertEquals("2.2.0", repository.state.value.stravaAuthState.minimumVersionRequired)
        BackendStub.account(2101)!!.syncAllowed = true
        // The gate allows sync here only after the backend account has syncAllowed set.
        assertTrue(services.strava.authorizeSync(listOf(activity)).allowed)
        services.strava.reportSyncSuccess(listOf(SyncResultItem(activity = activity, status = SyncStatus.Completed, message = "")))
        // Reporting one Completed item gives a lifetime count of 1.
        assertEquals(1, repository.state.value.stravaAuthState.homeLifetimeSyncedCount)
    }

    @Test
    fun syncGateRefusesAnAccountNoTestAllowed() = runBlocking {
        val (_, services) = newServices()
        services.connectStrava(StravaStub.Athlete(2102, "Sun", "Yu"))
        // syncAllowed is never set for this account, so the gate refuses with this message.
        val result = services.strava.authorizeSync(listOf(activity))
        assertFalse(result.allowed)
        assertEquals("当前账号没有同步额度。", result.message)
    }
}
