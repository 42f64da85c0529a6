/*
 * Checks Strava uploading from start to finish against StravaStub. A COROS activity is fetched
 * with verified saved credentials and then uploaded. The upload reports a Submitted receipt
 * through onReceipt and finishes Completed for the connected athlete, with the sport type mapped.
 * Checking that receipt leads to the same activity, and uploading the same activity again is
 * Skipped.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.stubs.CorosStub
import com.dorsator.vabridge.stubs.StravaStub
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StravaUploadTest {
    @Test
    fun uploadsASourceActivityPollsSetsTheSportAndSkipsTheDuplicate() = runBlocking {
        val (repository, services) = newServices()
        services.connectStrava(StravaStub.Athlete(2401, "Wu", "Tao"))
        repository.saveCredentials(ExternalPlatform.Coros, Credentials(CorosStub.ACCOUNT, CorosStub.PASSWORD))
        assertTrue(services.coros.verifyStoredCredentials())
        // Takes the first COROS activity in the last 30 days. The test needs at least one there,
        // or first() throws.
        val activity = services.coros.fetchActivities(DateRangeSelection(LocalDate.now().minusDays(30), LocalDate.now())).first()
        val receipts = mutableListOf<SyncResultItem>()
        val result = services.strava.upload(activity, onReceipt = { receipts += it })
        assertEquals(SyncStatus.Completed, result.status)
        assertEquals("2401", result.targetAccountID)
        val uploaded = StravaStub.activities.single { it.id == result.activityID }
        // Only a Run is expected to stay Run. Any other source type is expected to arrive as Ride.
        assertEquals(if (activity.type.name == "Run") "Run" else "Ride", uploaded.sportType)
        assertEquals(SyncStatus.Submitted, receipts.single().status)
        // Checking the Submitted receipt again must lead to the same Strava activity the upload
        // returned.
        assertEquals(result.activityID, services.strava.checkUpload(receipts.single()).activityID)

        // A second upload of the same activity must report Skipped.
        assertEquals(SyncStatus.Skipped, services.strava.upload(activity).status)
    }
}
