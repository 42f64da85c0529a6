package com.dorsator.vabridge.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorsator.vabridge.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does: MainActivity under Robolectric, the stand-ins of stubs/
 * answering for the outside servers. Saves each screen as target/start-N.png and prints its texts.
 * -Dvabridge.fit=PATH shares a FIT file (ACTION_SEND), -Dvabridge.link=URI opens a deep link
 * (ACTION_VIEW), -Dvabridge.tap="text|text" taps those texts in turn, one screen after each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubServer.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("vabridge.fit")?.let {
            intent.action = Intent.ACTION_SEND
            intent.type = "application/octet-stream"
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(it).absoluteFile))
        }
        System.getProperty("vabridge.link")?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            val taps = System.getProperty("vabridge.tap").orEmpty().split('|').filter { it.isNotBlank() }
            saveScreen(0)
            taps.forEachIndexed { index, text ->
                compose.onAllNodesWithText(text).onFirst().performClick()
                saveScreen(index + 1)
            }
        }
    }

    private fun saveScreen(number: Int) {
        compose.waitForIdle()
        val file = File("target/start-$number.png")
        file.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("== ${file.path}")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
