/*
 * Drives MainActivity's Activities tab under Robolectric through AppScreen. COROS is signed in and
 * the list is refreshed over the last month. The rows are checked for newest-first order, then
 * picked by their shown start times and synced to Strava. Another test has the sync gate refuse
 * until BackendStub allows the athlete. In it, a failed item succeeds on retry after StubServer's
 * COROS route is made to fail one FIT download.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.dorsator.vabridge.MainActivity
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.stubs.BackendStub
import com.dorsator.vabridge.stubs.CorosStub
import com.dorsator.vabridge.stubs.SourceActivities
import com.dorsator.vabridge.stubs.StravaStub
import com.dorsator.vabridge.stubs.StubServer
import com.dorsator.vabridge.ui.AppScreen
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ActivitiesScreenTest {
    init { StubServer.start() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val screen = AppScreen(compose)

    /**
     * Keeps SourceActivities.all's order and measures from the current instant, not from calendar
     * days.
     */
    private fun since(days: Long) = SourceActivities.all.filter { it.start.isAfter(Instant.now().minus(Duration.ofDays(days))) }

    /** The stand-ins' activities in the last month, newest first, and each one's time as its row shows it. */
    private val lastMonth = since(28)
    /**
     * Formats in the system default zone, so a start at 07:00 UTC shows as 15:00 under a UTC+8
     * default. Rows are found by this text as a substring.
     */
    private fun shownTime(activity: SourceActivities.Activity) =
        activity.start.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Terms accepted, COROS signed in (its saved account), the Activities tab opened (it loads the saved range, the last
     * week, by itself) and refreshed over the last month.
     */
    private fun refreshWithCoros(athlete: StravaStub.Athlete? = null, syncAllowed: Boolean = false) {
        screen.acceptTerms()
        // With an athlete, Strava is connected and its sync gate set. Without one, the view model
        // is only looked up.
        val vm = athlete?.let { screen.connectStrava(it, syncAllowed) } ?: screen.viewModel()
        compose.runOnUiThread { vm.saveCredentials(ExternalPlatform.Coros, CorosStub.ACCOUNT, CorosStub.PASSWORD) }
        screen.awaitUntil { vm.state.value.corosStatus.state == SessionState.Available }
        screen.click("Activities")
        // The tab first loads last week by itself. Waiting for that count means the month refresh
        // below is not raced by it.
        screen.awaitUntil { !vm.isLoadingActivities.value && count("Activities (${since(7).size})") == 1 }
        screen.click("Last Month")
        screen.click("Refresh Activities")
        screen.waitForText("Activities (${lastMonth.size})")
    }

    private fun selectAndSync(activities: List<SourceActivities.Activity>) {
        // Each row is clicked by its shown time to select it. The sync button's label then carries
        // the selection count.
        activities.forEach { screen.click(shownTime(it), substring = true) }
        screen.click("Sync Selected (${activities.size})")
    }

    @Test
    fun refreshListsTheConnectedPlatformsActivitiesInRangeNewestFirst() {
        refreshWithCoros()
        // The rows' top edges, read in lastMonth order, must already be ascending, so newer
        // activities sit higher.
        val tops = lastMonth.map { compose.onNodeWithText(shownTime(it), substring = true).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        // The last activity in SourceActivities.all lies outside the month and must not be shown.
        assertEquals(0, count(shownTime(SourceActivities.all.last())))
    }

    @Test
    fun twoSelectedActivitiesSyncToStravaAndHomeShowsTheBatch() {
        val athlete = StravaStub.Athlete(3101, "Ma", "Lin")
        refreshWithCoros(athlete, syncAllowed = true)
        selectAndSync(lastMonth.take(2))
        screen.awaitUntil { count("Completed") == 2 }
        // The Strava activities stored for the athlete must start exactly at the two selected
        // activities' times.
        assertEquals(
            lastMonth.take(2).map { it.start.epochSecond }.toSet(),
            StravaStub.activities.filter { it.athleteId == athlete.id }.map { it.startEpochSeconds }.toSet(),
        )
        screen.click("Home")
        // Home must summarise the batch as two synced with none skipped or failed.
        screen.waitForText("Total 2, success 2, skipped 0, failed 0.")
    }

    @Test
    fun theGateRefusesUntilAllowedAndAFailedItemRetriedSucceeds() {
        val athlete = StravaStub.Athlete(3102, "Gao", "Yan")
        refreshWithCoros(athlete, syncAllowed = false)
        selectAndSync(lastMonth.take(1))
        // With syncing not allowed, the gate refuses with the quota message.
        screen.waitForText("当前账号没有同步额度。")
        screen.click("OK")

        // The platform fails the next FIT download once.
        var failures = 1
        var coros: ((RecordedRequest) -> MockResponse)? = null
        // route returns the handler it replaces. It is kept in coros so the wrapper can pass other
        // requests on and finally can restore it. With failures at 1, the first /fit/ request sees
        // 1 > 0 and gets 503, leaving failures at 0. The next one sees 0 > 0 and passes through.
        coros = StubServer.route("teamcnapi.coros.com") { request ->
            if (request.url.encodedPath.startsWith("/fit/") && failures-- > 0) StubServer.text(503, "busy") else coros!!(request)
        }
        try {
            BackendStub.account(athlete.id)!!.syncAllowed = true
            // Resuming meets the 503 and marks the item Failed. Retrying fetches the FIT again and
            // completes.
            screen.click("Resume Sync")
            screen.waitForText("Failed")
            screen.click("Retry Activity")
            screen.waitForText("Completed")
        } finally {
            StubServer.route("teamcnapi.coros.com", coros!!)
        }
        // Only one Strava activity exists for the athlete, so the failed attempt left none behind.
        assertEquals(1, StravaStub.activities.count { it.athleteId == athlete.id })
    }
}
