package com.dorsator.vabridge.services

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.StravaAuthState
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.stubs.CorosStub
import com.dorsator.vabridge.stubs.GarminChinaStub
import com.dorsator.vabridge.stubs.IgpsportStub
import com.dorsator.vabridge.stubs.OnelapStub
import com.dorsator.vabridge.stubs.SourceActivities
import com.dorsator.vabridge.stubs.StravaStub
import com.dorsator.vabridge.stubs.StubServer
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourceDownloadTest {
    init { StubServer.start() }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = AppRepository(context)
    private val services = PlatformServices(context, repository)

    @Test
    fun eachPlatformsFitIsDownloadedAndReachesStrava() = runBlocking {
        val athlete = StravaStub.Athlete(3001, "Zhao", "Yun")
        val expiresAt = Instant.now().epochSecond + 3_600
        repository.update {
            it.copy(stravaAuthState = StravaAuthState(StravaConnectionState.Connected, athleteID = "3001", accessToken = StravaStub.issueAccessToken(athlete, expiresAt), accessTokenExpiresAtEpochSeconds = expiresAt))
        }
        val (cookie, token) = GarminChinaStub.signIn("Li Wei")
        services.garmin.saveGarminWebSession(cookie, token)
        repository.saveCredentials(ExternalPlatform.Coros, Credentials(CorosStub.ACCOUNT, CorosStub.PASSWORD))
        repository.saveCredentials(ExternalPlatform.IGPSPORT, Credentials(IgpsportStub.ACCOUNT, IgpsportStub.PASSWORD))
        repository.saveCredentials(ExternalPlatform.MageneChina, Credentials(OnelapStub.ACCOUNT, OnelapStub.PASSWORD))
        val range = DateRangeSelection(LocalDate.now().minusDays(20), LocalDate.now().plusDays(1), null)
        // A different activity from each platform, so Strava sees no duplicate start time.
        listOf(ExternalPlatform.GarminChina, ExternalPlatform.Coros, ExternalPlatform.IGPSPORT, ExternalPlatform.MageneChina)
            .forEachIndexed { index, platform ->
                val activity = services.serviceFor(platform)!!.fetchActivities(range)[index]
                val result = services.strava.upload(activity)
                assertEquals("${platform.raw}: ${result.message}", SyncStatus.Completed, result.status)
                val start = SourceActivities.all[index].start.epochSecond
                assertTrue(StravaStub.activities.any { it.athleteId == 3001L && it.startEpochSeconds == start })
            }
    }
}
