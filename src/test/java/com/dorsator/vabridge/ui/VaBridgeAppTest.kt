/*
 * Runs MainActivity under Robolectric on a tall 411 by 1600 dp screen and drives it through
 * AppScreen as a user would. It covers the legal gate and home, switching the language, and a
 * platform account that is refused and then verified. It also covers connecting Strava through the
 * authorize Intent and the callback deep link, and unlocking and sending diagnostic logs.
 * StubServer is started in the constructor, before the compose rule launches the activity for the
 * test.
 */
package com.dorsator.vabridge.ui

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorsator.vabridge.MainActivity
import com.dorsator.vabridge.services.approveInBrowser
import com.dorsator.vabridge.stubs.BackendStub
import com.dorsator.vabridge.stubs.CorosStub
import com.dorsator.vabridge.stubs.StravaStub
import com.dorsator.vabridge.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class VaBridgeAppTest {
    init {
        StubServer.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * AppScreen clears the cached AndroidViewModelFactory when built, so building it with each
     * test instance gives the activity's view model this test's Application.
     */
    private val screen = AppScreen(compose)

    /**
     * Terms come first because the app opens on the legal gate, as startShowsLegalGateThenHome
     * checks.
     */
    private fun openSettings(entry: String) {
        screen.acceptTerms()
        screen.click("Settings")
        // The first of a name is its account row; the coordinate switches below repeat the platforms' names.
        compose.onAllNodesWithText(entry).onFirst().performClick()
    }

    @Test
    fun startShowsLegalGateThenHome() {
        compose.onNodeWithText("Start using VaBridge").assertExists()
        screen.acceptTerms()
        compose.onNodeWithText("Make Workout Syncing Easier").assertExists()
        compose.onNodeWithText("Sync Statistics").assertExists()
        compose.onNodeWithText("No sync has completed yet.").assertExists()
    }

    @Test
    fun languageChoiceChangesTheUiText() {
        // Picking Simplified Chinese must relabel the screen at once, both the Settings heading
        // and the home tab. Picking English switches it back.
        openSettings("Simplified Chinese")
        screen.waitForText("语言")
        compose.onNodeWithText("首页").assertExists()
        screen.click("English")
        screen.waitForText("Language")
    }

    @Test
    fun platformAccountShowsTheRefusalThenSavesAndVerifies() {
        openSettings("Coros")
        compose.onNodeWithText("Username").performTextInput(CorosStub.ACCOUNT)
        compose.onNodeWithText("Password").performTextInput("wrong-password")
        screen.click("Save and Verify")
        // The refusal is matched as a substring because it is only part of the shown message. The
        // account then stays Unavailable.
        screen.waitForText("账号或密码错误", substring = true)
        compose.onNodeWithText("Unavailable").assertExists()
        // Replacing the wrong password and saving again must verify the account and show its name.
        compose.onNodeWithText("Password").performTextReplacement(CorosStub.PASSWORD)
        screen.click("Save and Verify")
        screen.waitForText("Connected")
        compose.onNodeWithText("Coros Runner").assertExists()
    }

    @Test
    fun stravaConnectsThroughTheAuthorizeIntentAndTheCallbackLink() {
        openSettings("Strava")
        screen.click("Connect Strava")
        // Robolectric records the started VIEW Intent instead of opening a browser, so
        // nextStartedActivity returns the authorize request.
        val authorize = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, authorize.action)
        // The approved callback link is delivered to the running activity through onNewIntent.
        // approveInBrowser builds that link from the authorize URI and the athlete.
        screen.deliver(Intent(Intent.ACTION_VIEW, approveInBrowser(authorize.data!!, StravaStub.Athlete(2001, "Wang", "Fang"))))
        screen.waitForText("Wang Fang")
        compose.onNodeWithText("Connected").assertExists()
    }

    @Test
    fun aboutUnlocksDiagnosticsAndSendsTheLogs() {
        screen.acceptTerms()
        // Strava is connected so the diagnostic upload has an account name to carry. Syncing stays
        // off because nothing is synced here.
        screen.connectStrava(StravaStub.Athlete(2002, "Zhou", "Min"), syncAllowed = false)
        screen.click("Settings")
        screen.click("About")
        // Eight taps on the version line unlock diagnostics. OK then dismisses the message shown
        // on unlock.
        repeat(8) { screen.click("Version 2.1.4") }
        screen.waitForText("Send Diagnostic Logs")
        screen.click("OK")
        // The recording switch is the only toggleable node here. onNode fails when more than one
        // node matches.
        compose.onNode(isToggleable()).performClick()
        // The log count is taken first, so the send must add exactly one log to BackendStub.
        val sent = BackendStub.diagnosticLogs.size
        screen.click("Send Diagnostic Logs")
        screen.waitForText("Diagnostic logs sent", substring = true)
        assertEquals(sent + 1, BackendStub.diagnosticLogs.size)
        // The sent log's headers must carry the athlete's display name, URL-encoded with %20 for
        // the space.
        assertTrue(BackendStub.diagnosticLogs.last().first.values.contains("Zhou%20Min"))
    }
}
