/*
 * Runs GenericPlatformService for Coros against CorosStub. After account credentials are saved, it
 * lists the activities in a date range, newest first, and each activity carries its sport type.
 */
package com.dorsator.vabridge.services

import androidx.test.core.app.ApplicationProvider
import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.stubs.CorosStub
import com.dorsator.vabridge.stubs.SourceActivities
import com.dorsator.vabridge.stubs.StubServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CorosServiceTest {
    // Before any client is built: a client reads the stand-in's trust store when it is made.
    init { StubServer.start() }

    private val repository = AppRepository(ApplicationProvider.getApplicationContext())
    /**
     * Redirects are turned off, so any 3xx reply reaches the service as a response instead of
     * being followed by OkHttp.
     */
    private val service = GenericPlatformService(repository, ExternalPlatform.Coros, OkHttpClient.Builder().followRedirects(false).build())

    @Test
    fun fetchesActivitiesInRangeNewestFirst() = runBlocking {
        repository.saveCredentials(ExternalPlatform.Coros, Credentials(CorosStub.ACCOUNT, CorosStub.PASSWORD))
        // The range runs from five days back to tomorrow, so activities dated today fall inside
        // it.
        val activities = service.fetchActivities(DateRangeSelection(LocalDate.now().minusDays(5), LocalDate.now().plusDays(1), null))
        // The test expects exactly the first three entries of SourceActivities.all, in that order.
        assertEquals(SourceActivities.all.take(3).map { it.id.toString() }, activities.map { it.sourceID })
        // The sport type rides along for the FIT download.
        assertEquals(listOf("100", "200", "200"), activities.map { it.sourcePayload })
    }
}
