/*
 * Robolectric Compose tests drive MainActivity through FIT import. A file arrives by an
 * ACTION_SEND or ACTION_VIEW intent, or through the document picker, and each content URI is
 * served from bytes built by FitFiles. The tests check the summary and errors the screen shows,
 * upload to Strava and read the status, decode what StravaStub received to confirm coordinate
 * conversion, and delete history entries by swiping. AppScreen supplies the waiting, intent
 * delivery and Strava connection helpers. BackendStub and the view model's import store are read
 * or changed directly where the UI alone does not expose the state. Upload tests connect Strava,
 * which also accepts the legal terms, before sharing a file.
 */
package com.dorsator.vabridge.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.dorsator.vabridge.MainActivity
import com.dorsator.vabridge.services.ChinaCoordinateTransform
import com.dorsator.vabridge.stubs.BackendStub
import com.dorsator.vabridge.stubs.FitFiles
import com.dorsator.vabridge.stubs.StravaStub
import com.dorsator.vabridge.stubs.StubServer
import com.dorsator.vabridge.ui.AppScreen
import com.garmin.fit.Decode
import com.garmin.fit.File as FitFileType
import com.garmin.fit.MesgListener
import com.garmin.fit.MesgNum
import com.garmin.fit.RecordMesg
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test runs in a configuration 411dp wide and 1600dp tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class FitImportScreenTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the stub server
     * is started before the compose rule and AppScreen are built.
     */
    init { StubServer.start() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val screen = AppScreen(compose)
    /**
     * These are (latitude, longitude) pairs in degrees, used as the track of every generated file.
     * FitFiles places the first point at the start time and the last at the end, and the
     * conversion test treats the first point as GCJ-02 input.
     */
    private val beijing = listOf(39.9087 to 116.3975, 39.9100 to 116.4000)

    private fun viewModel() = screen.viewModel()
    private fun waitForText(text: String) = screen.waitForText(text)
    private fun awaitUntil(condition: () -> Boolean) = screen.awaitUntil(condition)

    /**
     * Robolectric's shadow ContentResolver calls the supplier on every open, so each read gets a
     * fresh stream over the same bytes. The last path segment is the name the tests later wait for
     * on screen.
     */
    private fun fitUri(name: String, bytes: ByteArray): Uri = Uri.parse("content://com.dorsator.vabridge.test/$name").also { uri ->
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
    }

    /**
     * The URI is carried as EXTRA_STREAM here, while the ACTION_VIEW case in the first test puts
     * it in the intent data, so both delivery forms are exercised.
     */
    private fun share(name: String, bytes: ByteArray) = screen.deliver(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, fitUri(name, bytes)))

    private fun connectStrava(syncAllowed: Boolean) {
        // The terms are accepted on the UI thread, as in the picker test, before AppScreen runs
        // its connection flow.
        compose.runOnUiThread { viewModel().acceptLegalTerms() }
        screen.connectStrava(syncAllowed = syncAllowed)
    }

    /**
     * The status check is only clicked once its button has appeared, so the status is read after
     * the upload request has been sent.
     */
    private fun upload(expectedStatus: String) {
        compose.onNodeWithText("Upload to Strava").performClick()
        waitForText("Check upload status")
        compose.onNodeWithText("Check upload status").performClick()
        waitForText(expectedStatus)
    }

    @Test
    fun sharedFitShowsItsSummaryAndOtherFilesAreRefused() {
        // 3725 s is 1 h 2 min 5 s, shown as 1:02:05, and 12345 m is shown to two decimals as 12.35
        // km. The default sport CYCLING gives "Cycling", and the date is matched as a substring of
        // the shown start.
        val ride = FitFiles.activity(Instant.parse("2026-05-01T07:30:00Z"), 3725, 12345.0, beijing)
        share("ride.fit", ride)
        waitForText("ride.fit")
        compose.onNodeWithText("12.35 km").assertExists()
        compose.onNodeWithText("1:02:05").assertExists()
        compose.onNodeWithText("Cycling").assertExists()
        compose.onNodeWithText("May 1, 2026", substring = true).assertExists()

        // Plain text has no FIT header, so the expected error names an invalid file header; Close
        // dismisses that dialog before the next share.
        screen.deliver(Intent(Intent.ACTION_VIEW, fitUri("notes.fit", "not a fit file".toByteArray())))
        waitForText("FIT 文件损坏或格式不受支持：文件头无效")
        compose.onNodeWithText("Close").performClick()
        // With type COURSE, FitFiles writes a file id of that type and skips the Activity message,
        // and the screen refuses the file as not an activity.
        val course = FitFiles.activity(Instant.parse("2026-05-02T07:30:00Z"), 600, 1000.0, beijing, type = FitFileType.COURSE)
        share("course.fit", course)
        waitForText("这个 FIT 不是活动文件，无法上传路线或训练计划。")
    }

    @Test
    fun uploadCompletesOnceThenDuplicateAndTheGateCanRefuse() {
        // With sync not allowed, BackendStub's sync-authorize answers allowed = false with the
        // no-quota message awaited below.
        connectStrava(syncAllowed = false)
        val ride = FitFiles.activity(Instant.parse("2026-05-03T06:00:00Z"), 1800, 8000.0, beijing)
        share("morning.fit", ride)
        waitForText("Upload to Strava")
        compose.onNodeWithText("Upload to Strava").performClick()
        waitForText("当前账号没有同步额度。")
        compose.onNodeWithText("Close").performClick()

        // BackendStub creates the account at token exchange during connectStrava, so !! fails the
        // test if that exchange never happened.
        BackendStub.account(StravaStub.signedIn.id)!!.syncAllowed = true
        upload("Uploaded")
        compose.onNodeWithText("View on Strava").assertExists()

        // The same bytes are shared under another name, and the second upload is expected to
        // report the duplicate status.
        share("morning-again.fit", ride)
        waitForText("morning-again.fit")
        upload("Already exists")
    }

    @Test
    fun coordinateSwitchRepairsAMainlandChinaFileBeforeUpload() {
        connectStrava(syncAllowed = true)
        share("beijing.fit", FitFiles.activity(Instant.parse("2026-05-04T06:00:00Z"), 1200, 5000.0, beijing))
        waitForText("Convert")
        compose.onNodeWithText("Convert").performClick()
        // The test waits on the stored task rather than the UI, so the upload starts only after
        // the conversion flag is saved.
        awaitUntil { viewModel().fitImport.store.tasks.value.single { it.fileName == "beijing.fit" }.convertCoordinates }
        upload("Uploaded")

        var first: Pair<Double, Double>? = null
        // Only the first RECORD message is kept, because of the null check. Its semicircle
        // position is turned back into degrees.
        Decode().read(StravaStub.uploadedFiles.last().inputStream(), MesgListener { mesg ->
            if (mesg.num == MesgNum.RECORD && first == null) {
                val record = RecordMesg(mesg)
                first = FitFiles.degrees(record.positionLat) to FitFiles.degrees(record.positionLong)
            }
        })
        // The tolerance is 1e-5 degrees, about a metre of latitude. The semicircle step, 180 /
        // 2^31 ≈ 8.4e-8 degrees, lies well inside it.
        val expected = ChinaCoordinateTransform.gcj02ToWGS84(beijing[0].first, beijing[0].second)
        assertEquals(expected.first, first!!.first, 1e-5)
        assertEquals(expected.second, first!!.second, 1e-5)
    }

    @Test
    fun historyListsImportsAndSwipeDeletesOneWithItsFile() {
        share("first.fit", FitFiles.activity(Instant.parse("2026-05-05T06:00:00Z"), 600, 2000.0, beijing))
        waitForText("first.fit")
        share("second.fit", FitFiles.activity(Instant.parse("2026-05-06T06:00:00Z"), 600, 2000.0, beijing))
        waitForText("second.fit")
        compose.onNodeWithContentDescription("Back to import history").performClick()
        waitForText("Import History")
        val store = viewModel().fitImport.store
        val first = store.tasks.value.single { it.fileName == "first.fit" }
        // Each import is stored as FITImports/<task id>.fit under filesDir; the file must exist
        // before the swipe and be gone after it.
        val file = File(compose.activity.filesDir, "FITImports/${first.id}.fit")
        assertTrue(file.exists())

        // Removal is awaited through the store, and then the other entry must still be listed.
        compose.onNodeWithText("first.fit").performTouchInput { swipeLeft() }
        awaitUntil { store.tasks.value.none { it.id == first.id } }
        compose.onNodeWithText("second.fit").assertExists()
        assertFalse(file.exists())
    }

    @Test
    fun choosingAFileLaunchesThePickerAndImportsItsResult() {
        compose.runOnUiThread { viewModel().acceptLegalTerms() }
        compose.onNodeWithText("Activities").performClick()
        compose.onNodeWithText("Import FIT").performClick()
        // waitForIdle lets the click start the picker, so the shadow activity has recorded the
        // request before it is read.
        compose.waitForIdle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        val picked = fitUri("picked.fit", FitFiles.activity(Instant.parse("2026-05-07T06:00:00Z"), 600, 2000.0, beijing))
        // The result goes back for the same intent with RESULT_OK and the picked URI as data, as a
        // document picker would return it.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        waitForText("picked.fit")
    }
}
