package com.dorsator.vabridge.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorsator.vabridge.MainActivity
import com.dorsator.vabridge.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaBridgeAppTest {
    init {
        StubServer.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun accept() {
        compose.onNodeWithText("Start using VaBridge").assertExists()
        compose.onNodeWithText("Agree and Continue").performClick()
    }

    @Test
    fun startShowsLegalGateThenHome() {
        accept()
        compose.onNodeWithText("Make Workout Syncing Easier").assertExists()
        compose.onNodeWithText("Sync Statistics").assertExists()
        compose.onNodeWithText("No sync has completed yet.").assertExists()
    }
}
