/*
 * Tests Strava OAuth through connectStrava and approveInBrowser. A good callback is exchanged for
 * tokens through the backend. A callback with a wrong state or an error is refused without saving
 * a code or a token. An access token that Strava rejects is replaced by a new one, and the
 * activity fetch still succeeds.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.stubs.BackendStub
import com.dorsator.vabridge.stubs.StravaStub
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StravaOAuthTest {
    private val athlete = StravaStub.Athlete(2001, "Wang", "Fang")

    @Test
    fun connectsThroughAuthorizePageCallbackAndTokenExchange() = runBlocking {
        val (repository, services) = newServices()
        services.connectStrava(athlete)
        val auth = repository.state.value.stravaAuthState
        assertEquals(StravaConnectionState.Connected, auth.connectionState)
        assertEquals("2001", auth.athleteID)
        // The display name joins the athlete's first and last names with a space.
        assertEquals("Wang Fang", auth.accountDisplayName)
        // Both saved tokens are the ones the backend holds for the account, which shows the
        // exchange went through it.
        assertEquals(BackendStub.account(2001)!!.accessToken, auth.accessToken)
        assertEquals(BackendStub.account(2001)!!.session, auth.backendSessionToken)
        // The pending state is cleared once the callback is accepted.
        assertNull(auth.pendingOAuthState)
        // The token exchange also sends the app version to the backend as client state.
        assertEquals("2.1.4", BackendStub.account(2001)!!.clientState!!.getString("app_version"))
    }

    @Test
    fun callbackWithWrongStateOrAnErrorIsNotExchanged() = runBlocking {
        val (repository, services) = newServices()
        val redirect = approveInBrowser(services.strava.beginOAuth(), athlete)
        // This callback keeps the real code but swaps the state, so only the state check can
        // refuse it.
        val forged = redirect.buildUpon().clearQuery().appendQueryParameter("state", "forged")
            .appendQueryParameter("code", redirect.getQueryParameter("code")).build()
        assertFalse(services.strava.handleOAuthCallback(forged))
        var auth = repository.state.value.stravaAuthState
        assertEquals("OAuth state mismatch.", auth.lastErrorDescription)
        // The code from a refused callback is not kept, so it cannot be exchanged later.
        assertNull(auth.lastAuthorizationCode)
        // This callback carries the real state but an error instead of a code. The error value
        // becomes lastErrorDescription.
        val denied = redirect.buildUpon().clearQuery().appendQueryParameter("state", redirect.getQueryParameter("state"))
            .appendQueryParameter("error", "access_denied").build()
        assertFalse(services.strava.handleOAuthCallback(denied))
        auth = repository.state.value.stravaAuthState
        assertEquals("access_denied", auth.lastErrorDescription)
        assertEquals(StravaConnectionState.Disconnected, auth.connectionState)
        assertNull(auth.accessToken)
    }

    @Test
    fun rejectedAccessTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        val (repository, services) = newServices()
        services.connectStrava(athlete)
        val rejected = repository.state.value.stravaAuthState.accessToken!!
        // Strava now rejects the saved token, so the fetch below has to get a new one.
        StravaStub.revoke(rejected)
        val today = LocalDate.now()
        // The activity starts yesterday at local midnight, inside the seven-day range asked for.
        val start = today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        StravaStub.activities += StravaStub.Activity(77, 2001, "Morning Ride", "Ride", start, 12_000.0, 2_400, null)
        val listed = services.strava.fetchActivities(DateRangeSelection(today.minusDays(7), today))
        // The activity still comes back, so the rejected call was retried with the new token.
        assertEquals(listOf("77"), listed.map { it.sourceID })
        val auth = repository.state.value.stravaAuthState
        // The saved token is replaced by the backend's new one, and the connection stays
        // Connected.
        assertNotEquals(rejected, auth.accessToken)
        assertEquals(BackendStub.account(2001)!!.accessToken, auth.accessToken)
        assertEquals(StravaConnectionState.Connected, auth.connectionState)
    }
}
