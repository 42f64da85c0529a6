/*
 * Tests GenericPlatformService for MageneChina against OnelapStub and OnelapAppStub. The service
 * reaches the platform through an app route and through a signed web login. Verifying credentials
 * and listing activities must work through either route, and setting OnelapAppStub.up to false
 * forces the web one.
 */
package com.dorsator.vabridge.services

import androidx.test.core.app.ApplicationProvider
import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.stubs.OnelapAppStub
import com.dorsator.vabridge.stubs.OnelapStub
import com.dorsator.vabridge.stubs.SourceActivities
import com.dorsator.vabridge.stubs.StubServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnelapServiceTest {
    // Before any client is built: a client reads the stand-in's trust store when it is made.
    init { StubServer.start() }

    private val repository = AppRepository(ApplicationProvider.getApplicationContext())
    private val service = GenericPlatformService(repository, ExternalPlatform.MageneChina, OkHttpClient.Builder().followRedirects(false).build())

    /**
     * OnelapAppStub.up is shared state, so it is set back after each test. Without this, a test
     * that turned the app route off would leave it off for the next test.
     */
    @After
    fun appRouteBack() {
        OnelapAppStub.up = true
    }

    @Test
    fun verifiesSavedLoginAndRefusesWrongPassword() = runBlocking {
        repository.saveCredentials(ExternalPlatform.MageneChina, Credentials(OnelapStub.ACCOUNT, "not-it"))
        assertFalse(service.verifyStoredCredentials())
        assertEquals(SessionState.Unavailable, repository.state.value.onelapStatus.state)
        // Only contains is checked here, so the status message may carry more text around the
        // error.
        assertTrue(repository.state.value.onelapStatus.message!!.contains("账号或密码错误"))

        // With the app route down, the signed web login answers with the server's nickname.
        repository.saveCredentials(ExternalPlatform.MageneChina, Credentials(OnelapStub.ACCOUNT, OnelapStub.PASSWORD))
        OnelapAppStub.up = false
        // Verification still succeeds through the web login when the app route is down.
        assertTrue(service.verifyStoredCredentials())
        assertEquals(SessionState.Available, repository.state.value.onelapStatus.state)
        assertEquals("迈金骑手", repository.state.value.onelapStatus.accountName)
    }

    @Test
    fun fetchesActivitiesInRangeNewestFirstByAppOrWebRoute() = runBlocking {
        repository.saveCredentials(ExternalPlatform.MageneChina, Credentials(OnelapStub.ACCOUNT, OnelapStub.PASSWORD))
        val range = DateRangeSelection(LocalDate.now().minusDays(5), LocalDate.now().plusDays(1), null)
        val expected = SourceActivities.all.take(3).map { it.id.toString() }
        // The same fetch runs first with the app route up and then with it down. Both must give
        // the same ids in the same order.
        assertEquals(expected, service.fetchActivities(range).map { it.sourceID })
        OnelapAppStub.up = false
        assertEquals(expected, service.fetchActivities(range).map { it.sourceID })
    }
}
