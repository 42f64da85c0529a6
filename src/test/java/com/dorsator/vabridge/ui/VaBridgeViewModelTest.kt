/*
 * Exercises VaBridgeViewModel directly, built on the test Application as MainActivity builds it.
 * Before each test StubServer and the source platforms' stubs are set up. The tests cover start-up
 * notices, updates and restored logins, stored settings, and saving and clearing accounts. They
 * also cover listing activities, syncing them to Strava past the quota gate, diagnostic logs and
 * FIT import. Work the view model launches is advanced with awaitUntil on the main looper rather
 * than awaited on threads. Anything stored is checked by building a second view model over the
 * same Application.
 */
package com.dorsator.vabridge.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorsator.vabridge.core.ActivityFetchSource
import com.dorsator.vabridge.core.AppColorSchemePreference
import com.dorsator.vabridge.core.AppLanguagePreference
import com.dorsator.vabridge.core.ConnectionStatus
import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.DateRangeQuickMode
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.data.FitImportStatus
import com.dorsator.vabridge.services.approveInBrowser
import com.dorsator.vabridge.stubs.BackendStub
import com.dorsator.vabridge.stubs.CorosStub
import com.dorsator.vabridge.stubs.FitFiles
import com.dorsator.vabridge.stubs.GarminChinaStub
import com.dorsator.vabridge.stubs.IgpsportStub
import com.dorsator.vabridge.stubs.OnelapStub
import com.dorsator.vabridge.stubs.SourceActivities
import com.dorsator.vabridge.stubs.StravaStub
import com.dorsator.vabridge.stubs.StubServer
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VaBridgeViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Before every test, StubServer is started, then install() is called on the COROS, iGPSPORT,
     * Onelap and Garmin China stubs in that order.
     */
    @Before
    fun startStandIns() {
        StubServer.start()
        listOf(CorosStub::install, IgpsportStub::install, OnelapStub::install, GarminChinaStub::install).forEach { it() }
    }

    /** Runs the main looper (where viewModelScope runs, its clock moved on for delays) until the condition holds. */
    private fun awaitUntil(condition: () -> Boolean) {
        // The loop is bounded by thirty seconds of wall time. Once they pass, check throws
        // IllegalStateException with "timed out".
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // idleFor moves the paused looper's clock 200 ms ahead and runs what is then due, so
            // view model delays pass without real waiting. The short sleep lets work on other
            // threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    /** Seeds COROS credentials as an earlier run saved them, and opens the view model as MainActivity does. */
    private fun openWithCoros(automaticLogin: Boolean = true): VaBridgeViewModel {
        // The repository is opened on the same Application, so what it saves here is what the new
        // view model reads at start.
        AppRepository(app).apply {
            saveCredentials(ExternalPlatform.Coros, Credentials(CorosStub.ACCOUNT, CorosStub.PASSWORD))
            // automaticLogin decides whether the view model signs COROS in by itself at start, as
            // the first test checks both ways.
            update { it.copy(automaticLoginEnabled = automaticLogin) }
        }
        return VaBridgeViewModel(app)
    }

    /** Strava OAuth as the user does it: the browser approves, the deep link comes back, the code is exchanged. */
    private fun VaBridgeViewModel.connectStrava(athlete: StravaStub.Athlete) {
        // beginStravaOAuth returns the authorize Intent, whose URI approveInBrowser turns into the
        // callback link for handleDeepLink. The code exchange then ends asynchronously.
        handleDeepLink(approveInBrowser(beginStravaOAuth().data!!, athlete))
        awaitUntil { state.value.stravaAuthState.connectionState == StravaConnectionState.Connected }
    }

    private fun VaBridgeViewModel.loadActivities() {
        refreshActivities()
        // The wait needs both the loading flag cleared and a non-empty list, so a refresh that
        // finds nothing times out rather than passing.
        awaitUntil { !isLoadingActivities.value && activities.value.isNotEmpty() }
    }

    @Test
    fun startLoadsNoticeAndUpdateAndRestoresSavedAccountsOnlyWithAutomaticLogin() {
        // A dismissible notice and a newer release are published before the view model is built,
        // so its start-up checks find both.
        BackendStub.publishNotice(JSONObject().put("id", "n-1").put("contentEn", "Maintenance tonight").put("dismissible", true))
        BackendStub.publishRelease(BackendStub.Release("2.3.0", "https://example.com/vabridge-2.3.0.apk", null))
        val manual = openWithCoros(automaticLogin = false)
        awaitUntil { manual.homeNotice.value != null && manual.availableAppUpdate.value != null }
        assertEquals("2.3.0", manual.availableAppUpdate.value!!.latestVersion)
        assertEquals("n-1", manual.visibleHomeNotice.value!!.id)
        // With automatic login off, the saved COROS credentials are left unused and the status
        // stays Unknown.
        assertEquals(SessionState.Unknown, manual.state.value.corosStatus.state)

        // The setting is stored, so a second view model over the same Application must restore the
        // COROS session by itself.
        manual.setAutomaticLogin(true)
        val restored = VaBridgeViewModel(app)
        awaitUntil { restored.state.value.corosStatus.state == SessionState.Available }
        // Dismissing must clear visibleHomeNotice.
        restored.dismissHomeNotice()
        awaitUntil { restored.visibleHomeNotice.value == null }
    }

    @Test
    fun settingsSurviveANewViewModel() {
        // No awaitUntil runs between these setters and the next constructor. Each setting must
        // therefore already be stored when its setter returns.
        VaBridgeViewModel(app).apply {
            acceptLegalTerms()
            setLanguagePreference(AppLanguagePreference.English)
            setColorSchemePreference(AppColorSchemePreference.Light)
            setKeepAwake(false)
            setAutomaticLogin(false)
            setGarminCoordinateTransformMode(GPSCoordinateTransformMode.AlwaysConvert)
            setGarminInternationalCoordinateTransformMode(GPSCoordinateTransformMode.AlwaysConvert)
            setOnelapCoordinateTransformMode(GPSCoordinateTransformMode.AlwaysConvert)
            setCorosCoordinateTransformMode(GPSCoordinateTransformMode.AlwaysConvert)
            setIgpsportCoordinateTransformMode(GPSCoordinateTransformMode.AlwaysConvert)
        }
        val reopened = VaBridgeViewModel(app)
        val state = reopened.state.value
        assertTrue(state.legalTermsAccepted)
        assertEquals(AppLanguagePreference.English, state.languagePreference)
        assertEquals(AppColorSchemePreference.Light, state.colorSchemePreference)
        assertFalse(state.keepScreenAwakeDuringSync)
        assertFalse(state.automaticLoginEnabled)
        // The five coordinate transform modes, one per platform, are compared as one list, so a
        // single mismatch shows all five.
        assertEquals(
            List(5) { GPSCoordinateTransformMode.AlwaysConvert },
            listOf(
                state.garminCoordinateTransformMode, state.garminInternationalCoordinateTransformMode,
                state.onelapCoordinateTransformMode, state.corosCoordinateTransformMode,
                state.igpsportCoordinateTransformMode
            )
        )
        // Clearing the terms must be stored just as immediately, since a new view model reads it
        // without waiting.
        reopened.clearLegalTerms()
        assertFalse(VaBridgeViewModel(app).state.value.legalTermsAccepted)
    }

    @Test
    fun accountsAreSavedVerifiedAndCleared() {
        val viewModel = VaBridgeViewModel(app)
        // MageneChina signs in with the Onelap account, and its status is read from onelapStatus
        // by the else branch below.
        val logins = mapOf(
            ExternalPlatform.Coros to (CorosStub.ACCOUNT to CorosStub.PASSWORD),
            ExternalPlatform.IGPSPORT to (IgpsportStub.ACCOUNT to IgpsportStub.PASSWORD),
            ExternalPlatform.MageneChina to (OnelapStub.ACCOUNT to OnelapStub.PASSWORD),
        )
        val status = { platform: ExternalPlatform ->
            viewModel.state.value.let {
                when (platform) {
                    ExternalPlatform.Coros -> it.corosStatus
                    ExternalPlatform.IGPSPORT -> it.igpsportStatus
                    else -> it.onelapStatus
                }
            }
        }
        logins.forEach { (platform, login) ->
            viewModel.saveCredentials(platform, " ${login.first} ", login.second)
            awaitUntil { status(platform).state == SessionState.Available }
            assertEquals(login.first, status(platform).loginName)
            viewModel.clearCredentials(platform)
            // Clearing must reset the status to a default ConnectionStatus before clearCredentials
            // returns, as no wait precedes the check.
            assertEquals(ConnectionStatus(), status(platform))
        }

        // Garmin China is saved from a web session's cookie header and CSRF token, with the
        // outcome reported to the callback. saved starts null, so the wait ends on success or
        // failure alike.
        val (cookieHeader, csrfToken) = GarminChinaStub.signIn("Zhang Wei")
        var saved: Boolean? = null
        viewModel.saveGarminChinaWebSession(cookieHeader, csrfToken, true) { succeeded, _ -> saved = succeeded }
        awaitUntil { saved != null }
        assertEquals(true, saved)
        assertEquals(SessionState.Available, viewModel.state.value.garminStatus.state)

        viewModel.connectStrava(StravaStub.Athlete(3001, "Zhao", "Lei"))
        assertEquals("Zhao Lei", viewModel.state.value.stravaAuthState.accountDisplayName)
        viewModel.disconnectStrava()
        // Disconnecting must be stored before the call returns, since a fresh view model reads it
        // without waiting.
        assertEquals(StravaConnectionState.Disconnected, VaBridgeViewModel(app).state.value.stravaAuthState.connectionState)
    }

    @Test
    fun activitiesFromConnectedSourcesAreListedNewestFirst() {
        // iGPSPORT is still counted as signed in, but the platform no longer knows its session.
        AppRepository(app).setStatus(ExternalPlatform.IGPSPORT, ConnectionStatus(SessionState.Available, accessToken = "expired"))
        val viewModel = openWithCoros()
        awaitUntil { viewModel.state.value.corosStatus.state == SessionState.Available }
        // LastWeek keeps activities from the last seven Shanghai-local dates. expected filters
        // SourceActivities.all the same way and keeps that list's order, which the view model must
        // reproduce.
        viewModel.setRangeQuickMode(DateRangeQuickMode.LastWeek)
        viewModel.toggleActivitySource(ActivityFetchSource.Coros)
        // The source toggle settles asynchronously, so the test waits until the set is exactly
        // COROS.
        awaitUntil { viewModel.activitySources.value == setOf(ActivityFetchSource.Coros) }
        viewModel.loadActivities()
        val weekAgo = LocalDate.now(SourceActivities.SHANGHAI).minusDays(7)
        val expected = SourceActivities.all.filter { !it.start.atZone(SourceActivities.SHANGHAI).toLocalDate().isBefore(weekAgo) }
        assertEquals(expected.map { it.start.epochSecond }, viewModel.activities.value.map { it.startTimeEpochSeconds })
        // The loading summary must begin with the platform being read.
        assertTrue(viewModel.loadingSummary.value.startsWith("COROS"))
        assertNull(viewModel.activityRefreshMessage.value)

        // All brings iGPSPORT back in, and its rejected session fails. The refresh must still list
        // exactly the COROS activities and report the partial failure.
        viewModel.toggleActivitySource(ActivityFetchSource.All)
        viewModel.refreshActivities()
        awaitUntil { !viewModel.isLoadingActivities.value && viewModel.activityRefreshMessage.value != null }
        assertTrue(viewModel.activityRefreshMessage.value!!.startsWith("Some sources failed"))
        assertEquals(expected.size, viewModel.activities.value.size)
    }

    @Test
    fun selectedActivitiesSyncPastTheQuotaGateAndPersist() {
        val viewModel = openWithCoros()
        viewModel.connectStrava(StravaStub.Athlete(4001, "Chen", "Jing"))
        awaitUntil { viewModel.state.value.corosStatus.state == SessionState.Available }
        viewModel.loadActivities()
        // Strava is connected, but BackendStub has not allowed syncing for this athlete.
        viewModel.selectAllSyncable()
        viewModel.syncSelected()
        awaitUntil { !viewModel.isSyncing.value && viewModel.message.value != null }
        // The run stops on the quota message and leaves every result Pending.
        assertEquals("当前账号没有同步额度。", viewModel.message.value)
        assertTrue(viewModel.currentSyncResults.value.all { it.status == SyncStatus.Pending })

        BackendStub.account(4001)!!.syncAllowed = true
        // Allowing sync and resuming continues the same batch.
        viewModel.resumeSync()
        // A refresh asked for while syncing only raises a confirmation, which the test dismisses.
        viewModel.refreshActivities()
        assertTrue(viewModel.showingRefreshConfirmation.value)
        viewModel.dismissRefreshConfirmation()
        awaitUntil { !viewModel.isSyncing.value && viewModel.currentSyncResults.value.none { it.status == SyncStatus.Pending } }
        val results = viewModel.currentSyncResults.value
        assertEquals(viewModel.activities.value.size, results.size)
        // Every listed activity must end Completed with a Strava activity ID.
        assertTrue(results.all { it.status == SyncStatus.Completed && it.activityID != null })
        // The IDs must match exactly the Strava activities stored for this athlete, with none
        // extra and none missing.
        assertEquals(results.map { it.activityID }.toSet(), StravaStub.activities.filter { it.athleteId == 4001L }.map { it.id }.toSet())
        val reopened = VaBridgeViewModel(app)
        // The batch's results and its completion time are stored, and a new view model reads them
        // back.
        assertEquals(results, reopened.state.value.lastSyncResults)
        assertNotNull(reopened.state.value.lastSyncCompletedAtEpochSeconds)

        // A minimum version above the app's own makes a new view model flag itself too old to
        // sync. finally resets it so later tests are unaffected.
        BackendStub.minimumVersion = "2.2.0"
        try {
            val outdated = VaBridgeViewModel(app)
            awaitUntil { outdated.appVersionTooLowForSync.value }
        } finally {
            BackendStub.minimumVersion = null
        }
    }

    @Test
    fun eightTapsUnlockDiagnosticsWhichRecordClearAndSend() {
        val viewModel = VaBridgeViewModel(app)
        // Seven taps leave diagnostics locked. The eighth unlocks them and posts a message.
        repeat(7) { viewModel.registerDiagnosticUnlockTap() }
        assertFalse(viewModel.diagnosticLogState.value.isUnlocked)
        viewModel.registerDiagnosticUnlockTap()
        assertTrue(viewModel.diagnosticLogState.value.isUnlocked)
        assertTrue(viewModel.message.value!!.isNotBlank())

        // With recording on, the refreshed log file size must be above zero. Clearing must bring
        // it back to zero.
        viewModel.setDiagnosticRecordingEnabled(true)
        viewModel.refreshDiagnosticLogFileSize()
        assertTrue(viewModel.diagnosticLogState.value.isRecordingEnabled)
        assertTrue(viewModel.diagnosticLogState.value.fileSizeBytes > 0)
        viewModel.clearDiagnosticLogs()
        assertEquals(0L, viewModel.diagnosticLogState.value.fileSizeBytes)

        // Strava is connected first so the sent log's headers carry the athlete's URL-encoded
        // display name.
        viewModel.connectStrava(StravaStub.Athlete(6001, "Liu", "Yang"))
        viewModel.sendDiagnosticLogs()
        awaitUntil { !viewModel.isSendingDiagnosticLogs.value && viewModel.message.value!!.startsWith("Diagnostic logs sent") }
        val (headers, log) = BackendStub.diagnosticLogs.last()
        assertTrue(headers.values.contains("Liu%20Yang"))
        // The log must include the upload_started event that sending records.
        assertTrue(log.contains("diagnostics.upload_started"))
    }

    @Test
    fun fitImportReadsTheFileAndKeepsItsTaskUntilDeleted() {
        val viewModel = VaBridgeViewModel(app)
        val fitImport = viewModel.fitImport
        fitImport.open()
        assertTrue(fitImport.pickerRequested.value)
        fitImport.pickerOpened()
        assertFalse(fitImport.pickerRequested.value)

        // The FIT file is written into the cache directory so receive reads it through a file URI.
        val file = File(app.cacheDir, "morning-ride.fit")
        file.writeBytes(
            FitFiles.activity(Instant.parse("2026-12-01T07:00:00Z"), 3_600, 30_000.0, listOf(31.23 to 121.47, 31.24 to 121.48))
        )
        fitImport.receive(Uri.fromFile(file))
        // Reading the file selects its task. The task keeps the file's name and byte count and is
        // Ready.
        awaitUntil { fitImport.selectedTaskID.value != null }
        val task = fitImport.store.tasks.value.single()
        assertEquals("morning-ride.fit", task.fileName)
        assertEquals(file.length().toInt(), task.byteCount)
        assertEquals(FitImportStatus.Ready, task.status)

        // Coordinate conversion is turned on for the task asynchronously, hence the wait.
        fitImport.convert(task.id, true)
        awaitUntil { fitImport.store.tasks.value.single().convertCoordinates }
        // The upload runs with terms accepted, Strava connected and syncing allowed for the
        // athlete.
        viewModel.acceptLegalTerms()
        viewModel.connectStrava(StravaStub.Athlete(7001, "Sun", "Li"))
        BackendStub.account(7001)!!.syncAllowed = true
        fitImport.upload(task.id)
        // The first upload leaves the task Processing.
        awaitUntil { fitImport.store.tasks.value.single().status == FitImportStatus.Processing }
        // Asking again checks the upload Strava is processing.
        fitImport.upload(task.id)
        // Completed counts only once the store is no longer busy. Exactly one Strava activity must
        // then exist for the athlete.
        awaitUntil { fitImport.store.tasks.value.single().status == FitImportStatus.Completed && !fitImport.store.busy.value }
        assertEquals(1, StravaStub.activities.count { it.athleteId == 7001L })

        // An https URI makes receive report an error. dismissError then clears it.
        fitImport.receive(Uri.parse("https://example.com/ride.fit"))
        awaitUntil { fitImport.error.value != null }
        fitImport.dismissError()
        assertNull(fitImport.error.value)

        // Deleting the selected task empties the store and clears the selection. close then hides
        // the import.
        fitImport.delete(task.id)
        awaitUntil { fitImport.store.tasks.value.isEmpty() }
        assertNull(fitImport.selectedTaskID.value)
        fitImport.close()
        assertFalse(fitImport.visible.value)
    }
}
