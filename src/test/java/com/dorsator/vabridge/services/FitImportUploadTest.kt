/*
 * Walks a received FIT file through FitImportStore: authorization with the backend, upload to
 * Strava, a status check and the backend's synced count. It then shows that a second copy of the
 * same bytes is marked Duplicate instead of being uploaded again.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.data.FitImportStatus
import com.dorsator.vabridge.data.FitImportStore
import com.dorsator.vabridge.stubs.BackendStub
import com.dorsator.vabridge.stubs.FitFiles
import com.dorsator.vabridge.stubs.StravaStub
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FitImportUploadTest {
    @Test
    fun importedFitIsAuthorizedUploadedCheckedCountedAndNotUploadedTwice() = runBlocking {
        val (_, services) = newServices()
        services.connectStrava(StravaStub.Athlete(2301, "Zhou", "Min"))
        // The backend refuses sync unless the account allows it, so the flag is set before any
        // import is performed.
        BackendStub.account(2301)!!.syncAllowed = true
        val store = FitImportStore(Files.createTempDirectory("fit-import").toFile(), services.strava)
        val fit = FitFiles.activity(Instant.parse("2026-11-02T07:00:00Z"), 1_800, 9_000.0, listOf(31.23 to 121.47, 31.24 to 121.48))
        val first = store.receive("ride.fit", fit)
        // Each perform call advances the task by one step. After the first call the task is still
        // Processing, and after the second it is Completed.
        store.perform(first.id, "2301")
        assertEquals(FitImportStatus.Processing, store.tasks.value.single { it.id == first.id }.status)
        store.perform(first.id, "2301")
        val done = store.tasks.value.single { it.id == first.id }
        assertEquals(FitImportStatus.Completed, done.status)
        // The task records the id of the activity Strava created for this athlete, and the backend
        // counts one synced activity.
        assertEquals(StravaStub.activities.single { it.athleteId == 2301L }.id, done.activityID)
        assertEquals(1, BackendStub.account(2301)!!.lifetimeSynced)

        // The same bytes arrive under another name, which shows that duplicate detection does not
        // rest on the filename.
        val again = store.receive("ride-copy.fit", fit)
        store.perform(again.id, "2301")
        store.perform(again.id, "2301")
        assertEquals(FitImportStatus.Duplicate, store.tasks.value.single { it.id == again.id }.status)
    }
}
