package com.dorsator.vabridge.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.dorsator.vabridge.MainActivity
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.services.approveInBrowser
import com.dorsator.vabridge.stubs.BackendStub
import com.dorsator.vabridge.stubs.StravaStub
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Drives MainActivity's screens under Robolectric as a user and the system do. */
internal class AppScreen(private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    init {
        // AndroidViewModelFactory keeps the first Application it is given in a static; each test has a new one, as
        // each start of the app does, so the activity's view model gets this test's Application and storage.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    fun viewModel(): VaBridgeViewModel = ViewModelProvider(compose.activity)[VaBridgeViewModel::class.java]

    /** Delivers an Intent as the system does to the running singleTop activity. */
    fun deliver(intent: Intent) = compose.runOnUiThread {
        val launch = compose.activity.intent
        ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
        // ActivityScenario finds its activity by the launch Intent, which onNewIntent replaced.
        compose.activity.intent = launch
    }

    /** Runs the main looper (viewModelScope's, its clock moved on for delays) until the condition holds. */
    fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; screen: " + texts() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().joinToString(" | ") { it.config[SemanticsProperties.Text].joinToString(" ") }

    fun waitForText(text: String, substring: Boolean = false) = awaitUntil {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the text's node, scrolled into view first when it lies in a scrolling list. */
    fun click(text: String, substring: Boolean = false) {
        val node = compose.onNodeWithText(text, substring)
        if (compose.onAllNodes(hasText(text, substring) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) node.performScrollTo()
        node.performClick()
    }

    fun acceptTerms() = click("Agree and Continue")

    /** Strava connected through the stand-ins' authorize page and the app's deep link; the sync gate set by test code. */
    fun connectStrava(athlete: StravaStub.Athlete = StravaStub.signedIn, syncAllowed: Boolean): VaBridgeViewModel {
        val vm = viewModel()
        var authorize: Intent? = null
        compose.runOnUiThread { authorize = vm.beginStravaOAuth() }
        deliver(Intent(Intent.ACTION_VIEW, approveInBrowser(authorize!!.data!!, athlete)))
        awaitUntil { vm.state.value.stravaAuthState.connectionState == StravaConnectionState.Connected }
        BackendStub.account(athlete.id)!!.syncAllowed = syncAllowed
        return vm
    }
}
