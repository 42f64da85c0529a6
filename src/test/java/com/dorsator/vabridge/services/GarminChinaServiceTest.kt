/*
 * Tests GarminChinaService against GarminChinaStub. Saving a web session cookie and CSRF token
 * succeeds only when the session is live, and a stale token is replaced with the current one. A
 * saved session can then list activities in a date range, newest first.
 */
package com.dorsator.vabridge.services

import androidx.test.core.app.ApplicationProvider
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.stubs.GarminChinaStub
import com.dorsator.vabridge.stubs.SourceActivities
import com.dorsator.vabridge.stubs.StubServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarminChinaServiceTest {
    // Before any client is built: a client reads the stand-in's trust store when it is made.
    init { StubServer.start() }

    private val repository = AppRepository(ApplicationProvider.getApplicationContext())
    /**
     * Redirects are turned off, so a 3xx reply reaches the service as a response and OkHttp does
     * not follow it.
     */
    private val service = GarminChinaService(repository, OkHttpClient.Builder().followRedirects(false).build())

    @Test
    fun savesAValidWebSessionAndRefusesAnExpiredOne() = runBlocking {
        val (expiredCookie, expiredToken) = GarminChinaStub.signIn("Old Session")
        GarminChinaStub.expire(expiredCookie)
        // The session was expired on the server side first, so the save returns false and marks
        // the Garmin status Unavailable.
        assertFalse(service.saveGarminWebSession(expiredCookie, expiredToken))
        assertEquals(SessionState.Unavailable, repository.state.value.garminStatus.state)

        val (cookie, token) = GarminChinaStub.signIn("Li Wei")
        assertTrue(service.saveGarminWebSession(cookie, token))
        with(repository.state.value.garminStatus) {
            assertEquals(SessionState.Available, state)
            // The cookie is kept as accessToken and the CSRF token as refreshToken, alongside the
            // account name.
            assertEquals("Li Wei", accountName)
            assertEquals(cookie, accessToken)
            assertEquals(token, refreshToken)
        }
    }

    @Test
    fun staleCsrfTokenIsRefreshedFromTheAppPage() = runBlocking {
        val (cookie, token) = GarminChinaStub.signIn("Li Wei")
        // A wrong token is passed here, yet the save still succeeds and the stored token is the
        // server's current one.
        assertTrue(service.saveGarminWebSession(cookie, "stale-token"))
        assertEquals(token, repository.state.value.garminStatus.refreshToken)
    }

    @Test
    fun fetchesActivitiesInRangeNewestFirst() = runBlocking {
        val (cookie, token) = GarminChinaStub.signIn("Li Wei")
        service.saveGarminWebSession(cookie, token)
        val activities = service.fetchActivities(DateRangeSelection(LocalDate.now().minusDays(5), LocalDate.now().plusDays(1), null))
        // The test expects the first three entries of SourceActivities.all, in order.
        assertEquals(SourceActivities.all.take(3).map { it.id.toString() }, activities.map { it.sourceID })
    }
}
