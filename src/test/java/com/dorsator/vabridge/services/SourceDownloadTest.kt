/*
 * Runs the whole path for each source platform. It signs in to Garmin China, saves credentials for
 * Coros, IGPSPORT and MageneChina, and lists activities. Each listed activity is then uploaded to
 * Strava with coordinate repair forced on, and the athlete's Strava activities are checked
 * afterwards.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.stubs.CorosStub
import com.dorsator.vabridge.stubs.GarminChinaStub
import com.dorsator.vabridge.stubs.IgpsportStub
import com.dorsator.vabridge.stubs.OnelapStub
import com.dorsator.vabridge.stubs.SourceActivities
import com.dorsator.vabridge.stubs.StravaStub
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourceDownloadTest {
    @Test
    fun eachPlatformsFitIsDownloadedAndReachesStrava() = runBlocking {
        val (repository, services) = newServices()
        services.connectStrava(StravaStub.Athlete(3001, "Zhao", "Yun"))
        // The repaired files (three of the four start in mainland China) must still be whole FIT files.
        val convert = GPSCoordinateTransformMode.AlwaysConvert
        // Setting AlwaysConvert for all four platforms makes the repair run on every file the
        // upload handles.
        repository.update {
            it.copy(garminCoordinateTransformMode = convert, corosCoordinateTransformMode = convert, igpsportCoordinateTransformMode = convert, onelapCoordinateTransformMode = convert)
        }
        val (cookie, token) = GarminChinaStub.signIn("Li Wei")
        services.garmin.saveGarminWebSession(cookie, token)
        repository.saveCredentials(ExternalPlatform.Coros, Credentials(CorosStub.ACCOUNT, CorosStub.PASSWORD))
        repository.saveCredentials(ExternalPlatform.IGPSPORT, Credentials(IgpsportStub.ACCOUNT, IgpsportStub.PASSWORD))
        repository.saveCredentials(ExternalPlatform.MageneChina, Credentials(OnelapStub.ACCOUNT, OnelapStub.PASSWORD))
        // Index 3 is read below, so each platform's listing over this range must hold at least
        // four activities.
        val range = DateRangeSelection(LocalDate.now().minusDays(20), LocalDate.now().plusDays(1), null)
        // A different activity from each platform, so Strava sees no duplicate start time.
        listOf(ExternalPlatform.GarminChina, ExternalPlatform.Coros, ExternalPlatform.IGPSPORT, ExternalPlatform.MageneChina)
            .forEachIndexed { index, platform ->
                val activity = services.serviceFor(platform)!!.fetchActivities(range)[index]
                val result = services.strava.upload(activity)
                // The platform and the upload message go into the failure text, so a failing
                // platform is named in the report.
                assertEquals("${platform.raw}: ${result.message}", SyncStatus.Completed, result.status)
                val start = SourceActivities.all[index].start.epochSecond
                assertTrue(StravaStub.activities.any { it.athleteId == 3001L && it.startEpochSeconds == start })
            }
    }
}
