/*
 * Drives the app's main screen. It holds the persisted app state from AppRepository next to
 * in-memory flows for the activity list, the selection, the Strava sync batch, diagnostics and
 * notices, and it turns user actions into repository updates and service calls. Activities are
 * fetched per source into one merged list. Selected activities become a batch of SyncResultItem
 * entries, which is persisted after every change so it can be recovered later. Garmin China and
 * Garmin International sessions are restored by per-region background loops, and each region's
 * mutex runs its restore, web-session save, verify and fetch calls one after another. Most actions
 * return early while a load, a sync or a status refresh is flagged as running.
 */
package com.dorsator.vabridge.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsator.vabridge.core.ActivityFetchSource
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.AppColorSchemePreference
import com.dorsator.vabridge.core.AppLanguagePreference
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.AppUpdateInfo
import com.dorsator.vabridge.core.ConnectionStatus
import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.DateRangeQuickMode
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.core.GarminPlatformConfig
import com.dorsator.vabridge.core.HomeNotice
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.core.StravaAuthState
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.core.garminChinaConfigOrNull
import com.dorsator.vabridge.core.GarminInternationalConfig
import com.dorsator.vabridge.core.isActivitySourceAvailable
import com.dorsator.vabridge.core.isGarminWebPlatform
import com.dorsator.vabridge.core.isWithinOneYear
import com.dorsator.vabridge.core.mergeGarminCookieHeaders
import com.dorsator.vabridge.core.normalizeActivitySources
import com.dorsator.vabridge.core.recoverActivityBatch
import com.dorsator.vabridge.core.runActivityBatch
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.diagnostics.DiagnosticLogStore
import com.dorsator.vabridge.diagnostics.DiagnosticUnlockTracker
import com.dorsator.vabridge.diagnostics.DiagnosticUploadMetadataProvider
import com.dorsator.vabridge.services.ActivityPageEvents
import com.dorsator.vabridge.services.PlatformServices
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Sets up the shared state flows for activities, sync, diagnostics and home notices, starts the
// collectors that keep them current, and exposes their read-only views along with the actions
// that update app settings.
class VaBridgeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the persisted settings and account state; state below is its flow, and each settings
     * setter in this class writes through repository.update.
     */
    private val repository = AppRepository(application.applicationContext)
    private val diagnosticLogStore = DiagnosticLogStore(application.applicationContext)
    private val diagnosticUploadMetadataProvider = DiagnosticUploadMetadataProvider(application.applicationContext)
    private val diagnosticUnlockTracker = DiagnosticUnlockTracker()
    /**
     * The platform services share the repository and the diagnostic store; they are closed in
     * onCleared.
     */
    internal val services = PlatformServices(application.applicationContext, repository, diagnosticLogStore)
    val state = repository.state
    /**
     * Shares the Strava service, the app state and viewModelScope, so its coroutines are cancelled
     * together with this view model.
     */
    val fitImport = FitImportController(application.applicationContext, services.strava, state, viewModelScope)

    val diagnosticLogState = diagnosticLogStore.state
    /**
     * Guards sendDiagnosticLogs from starting another upload while one is flagged as running.
     */
    private val _isSendingDiagnosticLogs = MutableStateFlow(false)
    val isSendingDiagnosticLogs = _isSendingDiagnosticLogs.asStateFlow()
    /**
     * Starts eagerly with the preference resolved up front, so language.value can be read at once,
     * including in the init block's event handler.
     */
    val language = ResolvedLanguageFlow(state).stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        L10n.resolve(state.value.languagePreference)
    )
    /**
     * Re-checked against the minimum version of each state the repository emits.
     */
    val appVersionTooLowForSync = AppVersionTooLowForSyncFlow(state, this).stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        isCurrentAppVersionTooLowForSync()
    )

    /**
     * Merged activities, newest first, from the last load; loadActivities replaces the whole list.
     */
    private val _activities = MutableStateFlow<List<ActivityRecord>>(emptyList())
    val activities = _activities.asStateFlow()
    /**
     * IDs the user picked; after each load it is cut down to IDs that are still listed, and it
     * cannot change while a sync or status refresh runs.
     */
    private val _selectedActivityIDs = MutableStateFlow<Set<String>>(emptySet())
    val selectedActivityIDs = _selectedActivityIDs.asStateFlow()
    /**
     * The user's raw source choice. All stands alone, and init re-normalizes the choice against
     * every new app state.
     */
    private val _activitySources = MutableStateFlow(setOf(ActivityFetchSource.All))
    /**
     * The public view passes the raw choice and the latest state to activitySourcesFor; the
     * initial value comes from normalizeActivitySources directly.
     */
    val activitySources = combine(_activitySources, state) { selected, appState ->
        activitySourcesFor(selected, appState)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        normalizeActivitySources(_activitySources.value, state.value)
    )
    private val _isLoadingActivities = MutableStateFlow(false)
    val isLoadingActivities = _isLoadingActivities.asStateFlow()
    /**
     * Per-load result text: a partial-failure warning, the first unavailable-account message, or
     * null; it is cleared on each source toggle and each load.
     */
    private val _activityRefreshMessage = MutableStateFlow<String?>(null)
    val activityRefreshMessage = _activityRefreshMessage.asStateFlow()
    /**
     * Progress text built from ActivityPageEvents while loading; it is cleared at the start of
     * each load.
     */
    private val _loadingSummary = MutableStateFlow("")
    val loadingSummary = _loadingSummary.asStateFlow()
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing = _isSyncing.asStateFlow()
    /**
     * Rebuilt at startup from the persisted lastSyncResults through recoverActivityBatch, so an
     * interrupted batch can be resumed or retried.
     */
    private val _currentSyncResults = MutableStateFlow(recoverActivityBatch(state.value.lastSyncResults))
    val currentSyncResults = _currentSyncResults.asStateFlow()
    /**
     * Read by the running batch's stop check; it is set only while syncing and cleared when a
     * batch starts, is cancelled or is reset.
     */
    private val _isStopRequested = MutableStateFlow(false)
    val isStopRequested = _isStopRequested.asStateFlow()
    private val _isRefreshingSyncStatus = MutableStateFlow(false)
    val isRefreshingSyncStatus = _isRefreshingSyncStatus.asStateFlow()
    /**
     * Set when a manual refresh is requested during a sync; the user then confirms or dismisses
     * it.
     */
    private val _showingRefreshConfirmation = MutableStateFlow(false)
    val showingRefreshConfirmation = _showingRefreshConfirmation.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()
    private val _homeNotice = MutableStateFlow<HomeNotice?>(null)
    val homeNotice = _homeNotice.asStateFlow()
    private val _availableAppUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    val availableAppUpdate = _availableAppUpdate.asStateFlow()
    /**
     * One lock per Garmin region, held around restore, web-session save, verify, credential
     * clearing and activity fetch, so these calls for one region run one after another.
     */
    private val garminChinaRestoreMutex = Mutex()
    private val garminInternationalRestoreMutex = Mutex()
    /**
     * The current restore loop for each region. Starting a new loop replaces it, and a web-session
     * save or a credential clear sets it to null and then cancels the old job.
     */
    private var garminChinaRestoreJob: Job? = null
    private var garminInternationalRestoreJob: Job? = null
    /**
     * Lets refreshActivitiesAutomatically start a load at most once per view model instance.
     */
    private var hasAutomaticallyLoadedActivities = false
    /**
     * Set when the user confirms a refresh during a sync; the sync's finally block then resets the
     * batch and reloads.
     */
    private var refreshAfterSyncStops = false
    /**
     * Seeded from the stored key, so a notice dismissed in an earlier session stays hidden.
     */
    private val _dismissedHomeNoticeKey = MutableStateFlow(repository.dismissedHomeNoticeKey())
    /**
     * A dismissible notice is hidden only while its dismissal key equals the stored dismissed key;
     * a new key makes it visible again. The value is null until the first combine runs.
     */
    val visibleHomeNotice = combine(homeNotice, _dismissedHomeNoticeKey, ::visibleHomeNotice)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        // Page events from the fetchers update the summary only while a load is in progress;
        // events at other times are dropped.
        ActivityPageEvents.events.onEach { event ->
            if (_isLoadingActivities.value) {
                // Each known category maps to a display name; any other category falls back to
                // IGPSPORT.
                val sourceName = when (event.category) {
                    "coros" -> "COROS"
                    "garmin_china" -> L10n.text(language.value, "佳明中国", "Garmin China")
                    "garmin_international" -> L10n.text(language.value, "佳明国际", "Garmin International")
                    "magene_china" -> L10n.text(language.value, "迈金", "Magene")
                    else -> "IGPSPORT"
                }
                _loadingSummary.value = L10n.text(
                    language.value,
                    "$sourceName：已读取 ${event.count} 条活动，正在查找所选日期范围…",
                    "$sourceName: ${event.count} activities read; searching the selected date range…"
                )
            }
        }.launchIn(viewModelScope)
        // Notice, update check and Strava client report each launch their own coroutine, so init
        // returns without waiting for them.
        refreshHomeNotice()
        refreshAppUpdate()
        reportStravaClientState()
        // Starts the Garmin restore loops and restores the other saved accounts, but only when
        // automatic login is on.
        restoreConfiguredAccounts()
        // Keeps the raw source choice valid as accounts change by passing each new state to
        // normalizeActivitySources.
        state.onEach { appState ->
            _activitySources.update { normalizeActivitySources(it, appState) }
        }.launchIn(viewModelScope)
    }

    fun acceptLegalTerms() { repository.update { it.copy(legalTermsAccepted = true) } }
    fun clearLegalTerms() { repository.update { it.copy(legalTermsAccepted = false) } }

    fun setLanguagePreference(preference: AppLanguagePreference) {
        repository.update { it.copy(languagePreference = preference) }
    }

    fun setColorSchemePreference(preference: AppColorSchemePreference) {
        repository.update { it.copy(colorSchemePreference = preference) }
    }

    /**
     * Turning the option on starts both Garmin restore loops. Turning it off cancels them and
     * clears the job fields; a loop that is still running also ends at its next check of
     * automaticLoginEnabled.
     */
    fun setAutomaticLogin(enabled: Boolean) {
        repository.update { it.copy(automaticLoginEnabled = enabled) }
        if (enabled) startGarminRestoreLoop() else {
            garminChinaRestoreJob?.cancel(); garminChinaRestoreJob = null
            garminInternationalRestoreJob?.cancel(); garminInternationalRestoreJob = null
        }
    }

    fun setKeepAwake(enabled: Boolean) {
        repository.update { it.copy(keepScreenAwakeDuringSync = enabled) }
    }

    /**
     * A null argument keeps that end of the stored range, so setRange(end = d) changes only the
     * end date.
     */
    fun setRange(start: LocalDate? = null, end: LocalDate? = null) {
        repository.update {
            // A manually chosen range clears the quick-mode selection
            val updated = it.lastRange.copy(start ?: it.lastRange.startDate, end ?: it.lastRange.endDate, null)
            it.copy(lastRange = updated)
        }
    }

    /**
     * Replaces the whole range with the selection DateRangeSelection.forQuick builds for the mode.
     */
    fun setRangeQuickMode(mode: DateRangeQuickMode) {
        repository.update {
            it.copy(lastRange = DateRangeSelection.forQuick(mode))
        }
    }

    /**
     * Picking All resets the choice to just All. Any other source first removes All and then
     * toggles that source: choosing Coros while All is set gives {Coros} before normalization, and
     * toggling the last source off passes an empty set to normalizeActivitySources.
     */
    fun toggleActivitySource(source: ActivityFetchSource) {
        // Clears the old per-source message, because it no longer matches the new choice.
        _activityRefreshMessage.value = null
        _activitySources.value = if (source == ActivityFetchSource.All) {
            setOf(ActivityFetchSource.All)
        } else {
            normalizeActivitySources(
                (_activitySources.value - ActivityFetchSource.All).let { selected ->
                    if (source in selected) selected - source else selected + source
                },
                state.value
            )
        }
    }

    fun refreshHomeNotice() {
        viewModelScope.launch {
            // A failed fetch only logs and keeps the notice already shown; a successful null
            // result clears it.
            runCatching { services.homeNotice.fetchActiveNotice() }
                .onSuccess {
                    Log.d("VaBridgeHomeNotice", "Loaded home notice: ${it?.id ?: "none"}")
                    _homeNotice.value = it
                }
                .onFailure { Log.d("VaBridgeHomeNotice", "Failed to refresh home notice", it) }
        }
    }

    fun refreshAppUpdate() {
        viewModelScope.launch {
            // A failed check only logs and keeps any update found earlier.
            runCatching { services.appUpdate.fetchAvailableUpdate("2.1.4") }
                .onSuccess { _availableAppUpdate.value = it }
                .onFailure { Log.d("VaBridgeUpdate", "Failed to check app update", it) }
        }
    }

    private fun reportStravaClientState() {
        viewModelScope.launch {
            // Both calls run in order in one coroutine, and a failure of the first does not stop
            // the second.
            runCatching { services.strava.reportClientState() }
                .onFailure { Log.d("VaBridgeStrava", "Failed to report Android client state", it) }
            runCatching { services.strava.refreshVersionRequirement() }
                .onFailure { Log.d("VaBridgeStrava", "Failed to refresh version requirement", it) }
        }
    }

    private fun restoreConfiguredAccounts() {
        val current = state.value
        if (!current.automaticLoginEnabled) return
        // Non-Garmin platforms with saved credentials are collected in a fixed order: Magene,
        // COROS, IGPSPORT. The Garmin regions are left to their restore loops.
        val platforms = buildList {
            if (current.onelapStatus.hasSavedCredentials) add(ExternalPlatform.MageneChina)
            if (current.corosStatus.hasSavedCredentials) add(ExternalPlatform.Coros)
            if (current.igpsportStatus.hasSavedCredentials) add(ExternalPlatform.IGPSPORT)
        }
        startGarminRestoreLoop()
        viewModelScope.launch {
            // Platforms are restored one at a time in a single coroutine.
            restoreConfiguredAccounts(platforms)
        }
    }

    private suspend fun restoreGarminChinaConfiguredAccount(): Boolean {
        // runCatching also catches cancellation, so onFailure rethrows it. Without this,
        // cancelling the restore loop would be logged as a failed restore and treated as false.
        val restored = runCatching {
            services.garmin.verifyStoredCredentials(false)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.d("VaBridgeAccounts", "Failed to restore Garmin China saved session", error)
        }.getOrDefault(false).let { verified ->
            // Fall back to the web session kept in the cookie store.
            verified || restoreGarminChinaWebSessionFromCookieStore()
        }
        // On failure the status keeps saved credentials marked when an access token still exists.
        // It keeps any existing message or sets a prompt to log in on the web again, and it
        // records the time of the check.
        if (!restored) {
            val status = state.value.garminStatus
            repository.setStatus(ExternalPlatform.GarminChina, status.copy(
                state = status.state.preserveAvailableAfterTransientRestoreFailure(),
                hasSavedCredentials = status.hasSavedCredentials || !status.accessToken.isNullOrBlank(),
                message = status.message ?: "佳明中国网页登录会话需要恢复，请点网页登录。",
                lastVerifiedAtEpochSeconds = Instant.now().epochSecond
            ))
        }
        return restored
    }

    private suspend fun restoreGarminInternationalConfiguredAccount(): Boolean {
        // Unlike Garmin China, no cookie-store fallback is tried here; any exception other than
        // cancellation counts as not restored.
        val restored = runCatching {
            services.garminInternational.verifyStoredCredentials(false)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.d("VaBridgeAccounts", "Failed to restore Garmin International saved session", error)
        }.getOrDefault(false)
        // The failed status is written the same way as for Garmin China.
        if (!restored) {
            val status = state.value.garminInternationalStatus
            repository.setStatus(ExternalPlatform.GarminInternational, status.copy(
                state = status.state.preserveAvailableAfterTransientRestoreFailure(),
                hasSavedCredentials = status.hasSavedCredentials || !status.accessToken.isNullOrBlank(),
                message = status.message ?: "佳明国际网页登录会话需要恢复，请点网页登录。",
                lastVerifiedAtEpochSeconds = Instant.now().epochSecond
            ))
        }
        return restored
    }

    private fun startGarminRestoreLoop() {
        startGarminRegionRestoreLoop(ExternalPlatform.GarminChina)
        startGarminRegionRestoreLoop(ExternalPlatform.GarminInternational)
    }

    /**
     * Reads the previous job before launching and hands it, with this view model, to
     * restartGarminRegionRestore. The new job is stored right away, so a later save or credential
     * clear can find and cancel it.
     */
    private fun startGarminRegionRestoreLoop(platform: ExternalPlatform) {
        val currentJob = garminRestoreJob(platform)
        val nextJob = viewModelScope.launch {
            restartGarminRegionRestore(this@VaBridgeViewModel, platform, currentJob)
        }
        setGarminRestoreJob(platform, nextJob)
    }

    // Retries with a growing delay until the region's session is restored or automatic login is off.
    internal suspend fun restoreGarminRegionUntilAvailable(platform: ExternalPlatform) {
        // The first attempt runs at once. After one failure the next attempt waits
        // delayAfterFailure(1), after two failures delayAfterFailure(2), and so on.
        var failureCount = 0
        while (coroutineContext.isActive && state.value.automaticLoginEnabled) {
            val status = statusForPlatform(state.value, platform)
            // With neither saved credentials nor a token there is nothing to restore, so the loop
            // ends instead of retrying.
            if (!status.hasSavedCredentials && status.accessToken.isNullOrBlank()) return
            if (failureCount > 0) {
                delay(GarminRestoreRetryPolicy.delayAfterFailure(failureCount))
            }
            val restored = when (platform) {
                // The region lock keeps a restore attempt from overlapping a web-session save,
                // verify or fetch for the same region.
                ExternalPlatform.GarminChina -> garminChinaRestoreMutex.withLock {
                    restoreGarminChinaConfiguredAccountIfNeeded()
                }
                ExternalPlatform.GarminInternational -> garminInternationalRestoreMutex.withLock {
                    restoreGarminInternationalConfiguredAccountIfNeeded()
                }
                else -> return
            }
            // Success ends the loop; each failure raises the counter and so lengthens the next
            // delay.
            if (restored) return
            failureCount += 1
        }
    }

    /**
     * Re-checks the state inside the lock, because it may have changed while the loop waited. A
     * false result here makes the loop's own checks end it on the next pass.
     */
    private suspend fun restoreGarminChinaConfiguredAccountIfNeeded(): Boolean {
        val current = state.value
        val status = current.garminStatus
        if (!current.automaticLoginEnabled) return false
        if (!status.hasSavedCredentials && status.accessToken.isNullOrBlank()) return false
        return restoreGarminChinaConfiguredAccount()
    }

    /**
     * Same checks as the Garmin China variant, written as one condition.
     */
    private suspend fun restoreGarminInternationalConfiguredAccountIfNeeded(): Boolean {
        val currentState = state.value
        val status = currentState.garminInternationalStatus
        if (!currentState.automaticLoginEnabled || (!status.hasSavedCredentials && status.accessToken.isNullOrBlank())) return false

        return restoreGarminInternationalConfiguredAccount()
    }

    /**
     * Reuses a session that the WebView left in its cookie store, together with the stored refresh
     * token and account name.
     */
    private suspend fun restoreGarminChinaWebSessionFromCookieStore(): Boolean {
        // checkNotNull throws if Garmin China has no config.
        val config = checkNotNull(ExternalPlatform.GarminChina.garminChinaConfigOrNull())
        // When no Garmin cookies are found there is nothing to restore, so the fallback returns
        // false without calling the service.
        val cookieHeader = garminCookieHeaderFromCookieStore(config).takeIf { it.isNotBlank() } ?: return false
        val currentStatus = state.value.garminStatus

        return try {
            services.garmin.saveGarminWebSession(
                cookieHeader,
                currentStatus.refreshToken,
                false,
                currentStatus.accountName
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Log.d("VaBridgeAccounts", "Failed to restore Garmin China WebView session", error)
            false
        }
    }

    /**
     * Reads cookies for several Connect, service and SSO URLs, because cookies can be scoped to
     * different hosts and paths. The getCookie results can be null; mergeGarminCookieHeaders
     * combines them.
     */
    private fun garminCookieHeaderFromCookieStore(config: GarminPlatformConfig): String {
        val cookieManager = CookieManager.getInstance()
        // Enables cookie acceptance and flushes pending writes before the cookies are read.
        cookieManager.setAcceptCookie(true)
        cookieManager.flush()
        return mergeGarminCookieHeaders(
            listOf(
                "${config.connectBaseUrl}/modern/currentuser-service/user/info",
                "${config.connectBaseUrl}/gc-api/userprofile-service/userprofile/userProfileBase",
                "${config.connectBaseUrl}/gc-api/activitylist-service/activities/search/activities",
                config.connectBaseUrl,
                config.serviceUrl,
                "${config.connectBaseUrl}/modern",
                config.ssoBaseUrl
            ).map(cookieManager::getCookie)
        )
    }

    /**
     * Does nothing when no notice is loaded or the notice cannot be dismissed. The key is
     * persisted first and then pushed to the flow, which makes visibleHomeNotice hide the notice.
     */
    fun dismissHomeNotice() {
        val notice = _homeNotice.value ?: return
        if (!notice.dismissible) return
        val dismissalKey = notice.dismissalKey
        repository.setDismissedHomeNoticeKey(dismissalKey)
        _dismissedHomeNoticeKey.value = dismissalKey
    }

    fun dismissMessage() {
        _message.value = null
    }

    fun registerDiagnosticUnlockTap() {
        // Taps are counted only while the logs are locked. The store unlocks when registerTap
        // returns true, and a message confirms it.
        if (!diagnosticLogState.value.isUnlocked && diagnosticUnlockTracker.registerTap()) {
            diagnosticLogStore.unlock()
            _message.value = L10n.text(language.value, "诊断日志管理已解锁。", "Diagnostic log management unlocked.")
        }
    }

    fun setDiagnosticRecordingEnabled(enabled: Boolean) {
        diagnosticLogStore.setRecordingEnabled(enabled)
    }

    fun refreshDiagnosticLogFileSize() {
        diagnosticLogStore.refreshFileSize()
    }

    /**
     * If clearing throws, the size is refreshed so the displayed size matches the file that
     * remains.
     */
    fun clearDiagnosticLogs() {
        try {
            diagnosticLogStore.clearCurrentFile()
        } catch (_: Exception) {
            diagnosticLogStore.refreshFileSize()
        }
    }

    fun sendDiagnosticLogs() {
        if (_isSendingDiagnosticLogs.value) return
        viewModelScope.launch {
            // The account name is trimmed and must not be empty, and the backend session token
            // must not be blank. If either is missing, a message is shown and nothing is recorded
            // or sent.
            val athleteName = state.value.stravaAuthState.accountDisplayName
                ?.trim()
                ?.takeIf { name -> name.isNotEmpty() }
            if (athleteName == null) {
                _message.value = L10n.text(
                    language.value,
                    "没有可用的 Strava 账号名，请先连接或刷新 Strava。",
                    "No Strava account name is available. Connect or refresh Strava first."
                )
                return@launch
            }
            val backendToken = state.value.stravaAuthState.backendSessionToken
                ?.takeIf { token -> token.isNotBlank() }
            if (backendToken == null) {
                _message.value = L10n.text(
                    language.value,
                    "没有可用的后台连接会话，请先连接 Strava。",
                    "No backend connection session is available. Connect Strava first."
                )
                return@launch
            }
            // Set only after both checks pass, so a refused attempt never shows as sending.
            _isSendingDiagnosticLogs.value = true
            try {
                // The start, success and failure events go to the same log being uploaded, which
                // is why finally refreshes the file size.
                diagnosticLogStore.record("diagnostics.upload_started", emptyMap())
                val payload = diagnosticLogStore.uploadPayload()
                val result = services.diagnostics.upload(
                    payload,
                    backendToken,
                    diagnosticUploadMetadataProvider.current(athleteName)
                )
                diagnosticLogStore.record(
                    "diagnostics.upload_succeeded",
                    mapOf("uploaded_bytes" to payload.size, "status_code" to result.statusCode)
                )
                // Builds an optional detail from the stored filename and the diagnostic ID, joined
                // by " · "; with neither, the plain sent message is shown.
                val detail = listOfNotNull(
                    result.storedFilename?.let { filename ->
                        L10n.text(language.value, "文件：$filename", "File: $filename")
                    },
                    result.diagnosticId?.let { diagnosticId -> "ID: $diagnosticId" }
                ).joinToString(" · ")
                _message.value = if (detail.isBlank()) {
                    L10n.text(language.value, "诊断日志已发送。", "Diagnostic logs sent.")
                } else {
                    L10n.text(
                        language.value,
                        "诊断日志已发送：$detail",
                        "Diagnostic logs sent: $detail"
                    )
                }
            } catch (error: Exception) {
                // Only the exception's class name is recorded, not its message.
                diagnosticLogStore.record(
                    "diagnostics.upload_failed",
                    mapOf("error_class" to error::class.java.simpleName)
                )
                _message.value = L10n.text(
                    language.value,
                    "诊断日志发送失败，请稍后重试。",
                    "Failed to send diagnostic logs. Please try again later."
                )
            } finally {
                _isSendingDiagnosticLogs.value = false
                diagnosticLogStore.refreshFileSize()
            }
        }
    }

    /**
     * Events are namespaced by region, so an event named opened is recorded as
     * garmin_international.web_login.opened.
     */
    fun recordGarminInternationalWebEvent(event: String, details: Map<String, Any?> = emptyMap()) {
        diagnosticLogStore.record("garmin_international.web_login.$event", details)
    }

    fun recordGarminChinaWebEvent(event: String, details: Map<String, Any?> = emptyMap()) {
        diagnosticLogStore.record("garmin_china.web_login.$event", details)
    }

    /**
     * Each platform's coordinate transform mode is stored as its own field of the app state.
     */
    fun setGarminCoordinateTransformMode(mode: GPSCoordinateTransformMode) {
        repository.update { it.copy(garminCoordinateTransformMode = mode) }
    }

    fun setGarminInternationalCoordinateTransformMode(mode: GPSCoordinateTransformMode) {
        repository.update { it.copy(garminInternationalCoordinateTransformMode = mode) }
    }
    fun setOnelapCoordinateTransformMode(mode: GPSCoordinateTransformMode) {
        repository.update { it.copy(onelapCoordinateTransformMode = mode) }
    }
    fun setCorosCoordinateTransformMode(mode: GPSCoordinateTransformMode) {
        repository.update { it.copy(corosCoordinateTransformMode = mode) }
    }
    fun setIgpsportCoordinateTransformMode(mode: GPSCoordinateTransformMode) {
        repository.update { it.copy(igpsportCoordinateTransformMode = mode) }
    }
    fun saveCredentials(platform: ExternalPlatform, username: String, password: String) {
        // Garmin web platforms are ignored here. For other platforms the username is trimmed, the
        // password is stored as typed, and verification then runs in the background.
        if (platform.isGarminWebPlatform) {
            return
        }
        repository.saveCredentials(platform, Credentials(username.trim(), password))
        viewModelScope.launch {
            verify(platform)
        }
    }
    fun clearCredentials(platform: ExternalPlatform) {
        if (platform.isGarminWebPlatform) {
            // For Garmin regions, the restore loop is detached and cancelled, and its end is
            // awaited before the lock is taken, so no restore runs while cookies and credentials
            // are removed.
            viewModelScope.launch {
                val job = garminRestoreJob(platform)
                setGarminRestoreJob(platform, null)
                job?.cancelAndJoin()
                val mutex = garminRestoreMutex(platform)
                mutex.withLock {
                    when (platform) {
                        ExternalPlatform.GarminChina -> {
                            val config = checkNotNull(platform.garminChinaConfigOrNull())
                            clearGarminCookies(config)
                            repository.clearCredentials(platform)
                        }
                        ExternalPlatform.GarminInternational -> {
                            val config = GarminInternationalConfig
                            clearGarminCookies(config)
                            repository.clearCredentials(platform)
                        }
                        else -> Unit
                    }
                }
                // While automatic login stays on a new loop starts; it ends at its first check if
                // the cleared status has neither saved credentials nor a token.
                if (state.value.automaticLoginEnabled) {
                    startGarminRegionRestoreLoop(platform)
                }
            }
            return
        }
        repository.clearCredentials(platform)
        // statusForPlatform's exhaustive when shows ExternalPlatform has these six entries, so
        // this message appears only for Strava.
        if (
            !platform.isGarminWebPlatform &&
            platform != ExternalPlatform.MageneChina &&
            platform != ExternalPlatform.Coros &&
            platform != ExternalPlatform.IGPSPORT
        ) {
            _message.value = "Cleared ${platform.raw} credentials."
        }
    }
    /**
     * Expires every cookie name seen on the connect, service and SSO URLs. For each URL, name and
     * path it writes an expired cookie twice, once host-only and once with the config's cookie
     * domain, so that cookies set either way are matched. With 3 URLs, 4 names and 6 paths that
     * comes to 144 setCookie calls.
     */
    private fun clearGarminCookies(config: GarminPlatformConfig) {
        val cookieManager = CookieManager.getInstance()
        val sourceUrls = listOf(config.connectBaseUrl, config.serviceUrl, config.ssoBaseUrl)
        // Names from all three URLs are merged into one set, so a name seen on any of them is
        // expired on all of them.
        val cookieNames = sourceUrls
            .flatMap { sourceUrl ->
                cookieManager.getCookie(sourceUrl)
                    ?.split(";")
                    ?.mapNotNull { cookie -> cookie.substringBefore("=").trim().takeIf { name -> name.isNotEmpty() } }
                    .orEmpty()
            }
            .toSet()
        val cookieDomain = config.cookieDomain
        val paths = listOf("/", "/app", "/modern", "/gc-api", "/portal", "/portal/sso")
        sourceUrls.forEach { sourceUrl ->
            cookieNames.forEach { cookieName ->
                paths.forEach { path ->
                    val cookie = "$cookieName=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=$path; Secure"
                    cookieManager.setCookie(sourceUrl, cookie)
                    cookieManager.setCookie(sourceUrl, "$cookie; Domain=$cookieDomain")
                }
            }
        }
        // Flushes so that the expired cookies are written out.
        cookieManager.flush()
    }
    fun verify(platform: ExternalPlatform) {
        viewModelScope.launch {
            // Returns without a message when the platform has no service. Garmin regions verify
            // under their lock, and the result message is set only for Strava, by the same
            // condition as in clearCredentials.
            val service = services.serviceFor(platform) ?: return@launch
            val staged = if (platform.isGarminWebPlatform) {
                val mutex = garminRestoreMutex(platform)
                mutex.withLock {
                    service.verifyStoredCredentials()
                }
            } else {
                service.verifyStoredCredentials()
            }
            if (
                !platform.isGarminWebPlatform &&
                platform != ExternalPlatform.MageneChina &&
                platform != ExternalPlatform.Coros &&
                platform != ExternalPlatform.IGPSPORT
            ) {
                _message.value = "${platform.raw}${if (staged) " verification staged successfully." else " credentials are incomplete."}"
            }
        }
    }

    fun saveGarminChinaWebSession(
        cookieHeader: String,
        csrfToken: String?,
        confirmedByWebView: Boolean,
        accountNameHint: String? = null,
        onComplete: (Boolean, String?) -> Unit
    ) {
        // Stops the region's restore loop and waits for it to end before saving, so the new
        // session does not run alongside a restore. On failure the loop restarts if automatic
        // login is on.
        viewModelScope.launch {
            val job = garminRestoreJob(ExternalPlatform.GarminChina)
            setGarminRestoreJob(ExternalPlatform.GarminChina, null)
            job?.cancelAndJoin()
            val restored = garminChinaRestoreMutex.withLock {
                services.garmin.saveGarminWebSession(
                    cookieHeader,
                    csrfToken,
                    confirmedByWebView,
                    accountNameHint
                )
            }
            // The message is read from the state after the save, so onComplete gets whatever
            // status message the save left.
            onComplete(restored, state.value.garminStatus.message)
            if (!restored && state.value.automaticLoginEnabled) {
                startGarminRegionRestoreLoop(ExternalPlatform.GarminChina)
            }
        }
    }

    fun saveGarminInternationalWebSession(
        cookieHeader: String,
        csrfToken: String? = null,
        confirmedByWebView: Boolean = false,
        accountNameHint: String? = null,
        webView: WebView? = null,
        onComplete: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            val job = garminRestoreJob(ExternalPlatform.GarminInternational)
            setGarminRestoreJob(ExternalPlatform.GarminInternational, null)
            job?.cancelAndJoin()
            val restored = garminInternationalRestoreMutex.withLock {
                // A supplied WebView selects the WebView-based save; without one the plain
                // cookie-header save is used.
                if (webView != null) {
                    services.garminInternational.saveGarminWebSessionFromWebView(
                        cookieHeader = cookieHeader,
                        csrfToken = csrfToken,
                        confirmedByWebView = confirmedByWebView,
                        accountNameHint = accountNameHint,
                        webView = webView
                    )
                } else {
                    services.garminInternational.saveGarminWebSession(
                        cookieHeader = cookieHeader,
                        csrfToken = null,
                        confirmedByWebView = confirmedByWebView,
                        accountNameHint = accountNameHint
                    )
                }
            }
            onComplete(restored, state.value.garminInternationalStatus.message)
            if (!restored && state.value.automaticLoginEnabled) {
                startGarminRegionRestoreLoop(ExternalPlatform.GarminInternational)
            }
        }
    }

    override fun onCleared() {
        // Closes the platform services before the base class finishes clearing.
        services.close()
        super.onCleared()
    }

    fun refreshActivities() {
        // Ignored while loading or refreshing statuses. During a sync it asks for confirmation
        // instead of cancelling the batch directly.
        if (_isRefreshingSyncStatus.value || _isLoadingActivities.value) {
            return
        }
        if (_isSyncing.value) {
            _showingRefreshConfirmation.value = true
        } else {
            resetBatchAndRefreshActivities()
        }
    }

    fun refreshActivitiesAutomatically() {
        if (_isSyncing.value || _isRefreshingSyncStatus.value || _isLoadingActivities.value || hasAutomaticallyLoadedActivities) {
            return
        }
        // The flag is set before loading, so a load that returns early, such as for a range over
        // one year, still counts as the one automatic attempt.
        hasAutomaticallyLoadedActivities = true
        resetBatchAndRefreshActivities()
    }

    fun dismissRefreshConfirmation() {
        _showingRefreshConfirmation.value = false
    }

    fun confirmCancelSyncAndRefresh() {
        dismissRefreshConfirmation()
        // During a sync the refresh is deferred: the stop request lets the batch end, and
        // startSyncBatch's finally block sees refreshAfterSyncStops and reloads.
        if (_isSyncing.value) {
            refreshAfterSyncStops = true
            requestStopSync()
        } else {
            resetBatchAndRefreshActivities()
        }
    }

    private fun resetBatchAndRefreshActivities() {
        refreshAfterSyncStops = false
        // Finished results, meaning anything not Pending, are saved as lastSyncResults before the
        // in-memory batch is cleared, and pending items are dropped. Selection, the stop flag and
        // the message are reset before the load.
        if (_currentSyncResults.value.isNotEmpty()) {
            repository.update { current ->
                val completedResults = _currentSyncResults.value.filter { it.status != SyncStatus.Pending }
                current.copy(lastSyncResults = completedResults)
            }
        }
        _currentSyncResults.value = emptyList()
        _selectedActivityIDs.value = emptySet()
        _isStopRequested.value = false
        _message.value = null
        loadActivities()
    }

    private fun loadActivities() {
        if (_isSyncing.value || _isLoadingActivities.value) {
            return
        }
        // Stops early when the stored range spans more than one year, showing a message instead of
        // loading. The loading flag is set before the coroutine starts, so a second call is
        // rejected at once.
        if (!state.value.lastRange.isWithinOneYear()) {
            _activityRefreshMessage.value = L10n.text(
                language = language.value,
                zh = "每次最多选择一年，请调整日期范围。",
                en = "Select a date range of no more than one year.",
            )
            return
        }
        _isLoadingActivities.value = true
        _loadingSummary.value = ""
        _activityRefreshMessage.value = null
        viewModelScope.launch {
            try {
                val currentState = state.value
                val range = currentState.lastRange
                // Sources are normalized against the state captured at the start, and then All is
                // expanded into the available concrete sources.
                val sources = normalizeActivitySources(_activitySources.value, currentState)
                val attemptedSources = refreshableSources(sources, currentState)
                val errors = mutableListOf<String>()
                val merged = mutableListOf<ActivityRecord>()
                // Sources are fetched one after another. A failing source adds "NAME: message" to
                // errors while the others still load; cancellation is rethrown instead.
                for (source in attemptedSources) {
                    try {
                        val items = when (source) {
                            // Not reached, since refreshableSources drops All; the branch keeps
                            // the when exhaustive.
                            ActivityFetchSource.All -> emptyList()
                            // Garmin fetches hold the region lock, so they wait for a running
                            // restore or save to finish.
                            ActivityFetchSource.GarminChina -> garminChinaRestoreMutex.withLock {
                                services.garmin.fetchActivities(range)
                            }
                            ActivityFetchSource.GarminInternational -> {
                                garminInternationalRestoreMutex.withLock {
                                    services.garminInternational.fetchActivities(range)
                                }
                            }

                            ActivityFetchSource.MageneChina -> services.onelap.fetchActivities(range)
                            ActivityFetchSource.Coros -> services.coros.fetchActivities(range)
                            ActivityFetchSource.IGPSPORT -> services.igpsport.fetchActivities(range)
                        }
                        merged.addAll(items)
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        errors.add("${source.name}: ${exception.message.orEmpty()}")
                    }
                }
                // Newest first across all sources. The sort is stable, so equal start times keep
                // source order.
                val sorted = merged.sortedWith(ActivityStartTimeDescendingComparator())
                _activities.value = sorted
                // Keeps only selections whose activities are still listed: {a, b} with a new list
                // of b and c leaves {b}.
                _selectedActivityIDs.value = _selectedActivityIDs.value.intersect(sorted.map { it.id }.toSet())
                // With no errors, the message is the first unavailable-account message among the
                // attempted sources, or null. With errors, it is the warning followed by one error
                // per line.
                _activityRefreshMessage.value = if (errors.isEmpty()) {
                    activityRefreshStatusMessage(attemptedSources, state.value)
                } else {
                    L10n.text(
                        language = language.value,
                        zh = "部分来源加载失败，列表可能不完整：",
                        en = "Some sources failed; this list may be incomplete: ",
                    ) + errors.joinToString("\n")
                }
            } finally {
                // Runs after both success and failure. A failure of this call is only logged, so
                // it does not prevent the loading flag from being cleared.
                try {
                    services.strava.refreshVersionRequirement()
                } catch (error: Throwable) {
                    Log.d("VaBridgeStrava", "Failed to refresh version requirement", error)
                }
                _isLoadingActivities.value = false
            }
        }
    }

    // Handles activity selection and the start, resume, retry and cancel actions
    // for syncing activities to Strava.
    fun toggleActivity(id: String) {
        // The selection cannot change while a sync or status refresh runs.
        if (_isSyncing.value || _isRefreshingSyncStatus.value) return
        val current = _selectedActivityIDs.value
        _selectedActivityIDs.value = if (current.contains(id)) current - id else current + id
    }

    fun selectAllSyncable() {
        if (_isSyncing.value || _isRefreshingSyncStatus.value) return
        // Selects every listed activity that is syncable to Strava, replacing the previous
        // selection.
        _selectedActivityIDs.value = _activities.value.filter { it.isSyncableToStrava }.map { it.id }.toSet()
    }

    fun deselectAll() {
        if (_isSyncing.value || _isRefreshingSyncStatus.value) return
        _selectedActivityIDs.value = emptySet()
    }

    fun syncSelected() {
        // Requires a connected Strava account and an app version that meets the minimum, and uses
        // only selected activities that are syncable. The new batch replaces all earlier results
        // with pending entries.
        if (_isSyncing.value || _isRefreshingSyncStatus.value || _isLoadingActivities.value || isCurrentAppVersionTooLowForSync()) return
        if (state.value.stravaAuthState.connectionState != StravaConnectionState.Connected) return
        val selected = _activities.value.filter { _selectedActivityIDs.value.contains(it.id) && it.isSyncableToStrava }
        if (selected.isEmpty()) return
        _currentSyncResults.value = selected.map { pendingSyncResult(it) }
        startSyncBatch(selected)
    }

    fun requestStopSync() {
        // Only sets a flag; the running batch reads it through its stop predicate.
        if (_isSyncing.value) {
            _isStopRequested.value = true
        }
    }

    fun resumeSync() {
        // Continues a stopped batch with its pending activities; startSyncBatch rejects an empty
        // list.
        val pending = _currentSyncResults.value.filter { it.status == SyncStatus.Pending }.map { it.activity }
        startSyncBatch(pending)
    }

    fun cancelRemainingSync() {
        if (_isSyncing.value || _isRefreshingSyncStatus.value) return
        // Drops pending entries, keeps finished ones and persists the result.
        _currentSyncResults.value = _currentSyncResults.value.filter { it.status != SyncStatus.Pending }
        _selectedActivityIDs.value = emptySet()
        _isStopRequested.value = false
        persistSyncProgress()
    }

    fun retryFailedSync() {
        // Retries every failed entry of the batch; entries that did not fail keep their status.
        val failed = _currentSyncResults.value.filter { it.status == SyncStatus.Failed }.map { it.activity }
        startSyncBatch(failed)
    }

    fun retrySyncItem(item: SyncResultItem) {
        if (item.status != SyncStatus.Failed) return
        startSyncBatch(listOf(item.activity))
    }

    private fun persistSyncProgress() {
        // Writes the whole in-memory batch to the repository. It is called after each change so
        // that the batch can be recovered at the next start.
        repository.update { it.copy(lastSyncResults = _currentSyncResults.value) }
    }

    private fun startSyncBatch(selected: List<ActivityRecord>) {
        if (_isSyncing.value || _isRefreshingSyncStatus.value || _isLoadingActivities.value || selected.isEmpty()) return
        if (isCurrentAppVersionTooLowForSync()) return
        if (state.value.stravaAuthState.connectionState != StravaConnectionState.Connected) return
        // The batch is tied to the athlete connected now; a null athlete ID blocks the sync.
        val accountID = state.value.stravaAuthState.athleteID
        // Results still bound to another Strava account block a new batch.
        if (accountID == null || _currentSyncResults.value.any { it.targetAccountID != null && it.targetAccountID != accountID }) {
            _message.value = L10n.text(
                language.value,
                "请切回此批次的 Strava 账户后继续。",
                "Switch to this batch's Strava account to continue.",
            )
            return
        }
        val activityIDs = selected.mapTo(mutableSetOf(), ActivityRecord::id)
        // Dates come from the start times in the device's time zone. The earliest and latest must
        // fit within one year, so a retry that mixes old and recent failures can be refused.
        val rangeStart = selected.minOf {
            Instant.ofEpochSecond(it.startTimeEpochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
        }
        val rangeEnd = selected.maxOf {
            Instant.ofEpochSecond(it.startTimeEpochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
        }
        if (!DateRangeSelection(rangeStart, rangeEnd).isWithinOneYear()) {
            _message.value = L10n.text(
                language.value,
                "每次最多同步一年内的活动。",
                "Each batch can cover no more than one year.",
            )
            return
        }
        // The flags are set before launching, so a second call fails the isSyncing check at once.
        // Only entries in this batch become Pending again; the others keep their status.
        _isSyncing.value = true
        _isStopRequested.value = false
        _message.value = null
        _currentSyncResults.value = _currentSyncResults.value.map { item ->
            if (item.activity.id in activityIDs) pendingSyncResult(item.activity) else item
        }
        persistSyncProgress()
        viewModelScope.launch {
            try {
                // The Strava service first decides whether this batch may run; if it refuses, its
                // message is shown and nothing is uploaded.
                val authorization = services.strava.authorizeSync(selected)
                if (authorization.allowed) {
                    // The batch stops when the user asks or when the connected athlete changes
                    // mid-batch. Each upload targets the captured account, and results come back
                    // through the reference to this view model.
                    runActivityBatch(
                        selected,
                        { _isStopRequested.value || state.value.stravaAuthState.athleteID != accountID },
                        { activity -> uploadRecordToStrava(activity, accountID) },
                        VaBridgeViewModelSyncResultReference(this@VaBridgeViewModel),
                    )
                    val results = _currentSyncResults.value
                    if (results.isNotEmpty()) {
                        // Only entries from this batch that belong to the still-connected athlete
                        // are reported. A reporting failure is logged and does not fail the sync.
                        val submittedResults = results.filter {
                            it.activity.id in activityIDs && it.targetAccountID == state.value.stravaAuthState.athleteID
                        }
                        runCatching { services.strava.reportSyncSuccess(submittedResults) }.onFailure { error ->
                            Log.d("VaBridgeStrava", "Failed to report sync success", error)
                        }
                        // Stores the results with the completion time, only when there are
                        // results.
                        repository.update {
                            it.copy(lastSyncResults = results, lastSyncCompletedAtEpochSeconds = Instant.now().epochSecond)
                        }
                    }
                } else {
                    _message.value = authorization.message
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Other errors show their message, and the finally block still clears the syncing
                // flag and persists progress.
                _message.value = error.message
            } finally {
                // isSyncing is cleared before the deferred refresh, since loadActivities will not
                // start while a sync is flagged.
                _isSyncing.value = false
                persistSyncProgress()
                if (refreshAfterSyncStops) {
                    resetBatchAndRefreshActivities()
                }
            }
        }
    }
    /**
     * New entries are bound to the athlete connected when they are created; startSyncBatch later
     * compares this ID with the connected athlete.
     */
    private fun pendingSyncResult(activity: ActivityRecord) = SyncResultItem(
        activity = activity,
        status = SyncStatus.Pending,
        message = L10n.text(language.value, "等待开始同步。", "Waiting to start sync."),
        targetAccountID = state.value.stravaAuthState.athleteID,
    )
    /**
     * Copies the result fields from item onto the stored entry with the same activity ID and keeps
     * the stored activity record.
     */
    internal fun replaceSyncResult(item: SyncResultItem) =
        updateSyncResult(item.activity.id) { it.copy(
            status = item.status,
            message = item.message,
            uploadID = item.uploadID,
            activityID = item.activityID,
            targetAccountID = item.targetAccountID,
            rateLimited = item.rateLimited,
        ) }

    /**
     * Applies transform only to the entry whose activity ID matches. With no match the list is
     * unchanged but is still persisted.
     */
    internal fun updateSyncResult(activityID: String, transform: (SyncResultItem) -> SyncResultItem) {
        _currentSyncResults.value = _currentSyncResults.value.map { result ->
            if (result.activity.id == activityID) {
                transform(result)
            } else {
                result
            }
        }
        persistSyncProgress()
    }

    fun refreshSubmittedSync() {
        if (_isSyncing.value || _isRefreshingSyncStatus.value || _isLoadingActivities.value) {
            return
        }

        _isRefreshingSyncStatus.value = true
        viewModelScope.launch {
            try {
                // Only Submitted entries are checked, in batch order, from a snapshot taken when
                // the refresh starts.
                val resultsToRefresh = _currentSyncResults.value.filter { it.status == SyncStatus.Submitted }
                for (result in resultsToRefresh) {
                    // An entry without an upload ID cannot be checked, so a warning is shown and
                    // the remaining entries are still checked.
                    if (result.uploadID == null) {
                        _message.value = L10n.text(
                            language.value,
                            "部分记录没有上传编号，请先到 Strava 核实，避免重复提交。",
                            "Some records have no upload receipt. Check Strava before uploading again.",
                        )
                        continue
                    }

                    val updated = services.strava.checkUpload(result)
                    replaceSyncResult(updated)
                    if (updated.status == SyncStatus.Completed) {
                        // Completed uploads are reported one at a time. An exception here ends the
                        // loop, and its message is shown.
                        services.strava.reportSyncSuccess(listOf(updated))
                    }
                    // A rate-limited answer stops the check of the remaining entries.
                    if (updated.rateLimited) {
                        break
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation must propagate instead of being shown as a message.
                throw error
            } catch (error: Exception) {
                _message.value = error.message
            } finally {
                _isRefreshingSyncStatus.value = false
            }
        }
    }

    fun beginStravaOAuth(): Intent {
        // Wraps the URL from beginOAuth in a view intent for the caller to start.
        val url = services.strava.beginOAuth()
        return Intent(Intent.ACTION_VIEW, url)
    }

    fun handleDeepLink(intentData: Uri?) {
        // The code is exchanged only when the Strava service accepts the URI as its OAuth
        // callback.
        if (intentData != null && services.strava.handleOAuthCallback(intentData)) {
            viewModelScope.launch {
                services.strava.exchangeCapturedCodeForToken()
            }
        }
    }

    fun disconnectStrava() {
        // Resets the Strava auth state to its defaults in the repository; no service call is made
        // here.
        repository.update { it.copy(stravaAuthState = StravaAuthState()) }
    }

    private fun isCurrentAppVersionTooLowForSync(): Boolean {
        // Compares the built-in version with the minimum stored in the Strava auth state; when no
        // minimum is stored, the version counts as not too low.
        return isVersionLowerThanRequired("2.1.4", state.value.stravaAuthState.minimumVersionRequired)
    }

    internal fun isVersionLowerThanRequired(currentVersion: String, requiredVersion: String?): Boolean {
        val required = requiredVersion ?: return false
        val requiredComponents = versionParts(required)
        if (requiredComponents.isEmpty()) {
            return false
        }
        val currentComponents = versionParts(currentVersion)
        if (currentComponents.isEmpty()) {
            return false
        }

        val maxCount = maxOf(currentComponents.size, requiredComponents.size)
        for (index in 0 until maxCount) {
            val currentValue = currentComponents.getOrElse(index) { 0 }
            val requiredValue = requiredComponents.getOrElse(index) { 0 }
            if (currentValue != requiredValue) {
                return currentValue < requiredValue
            }
        }
        return false
    }

    private fun versionParts(version: String): List<Int> {
        // Takes each run of digits as a part, so v2.10-beta3 gives [2, 10, 3]; a run too large for
        // Int is dropped.
        return Regex("\\d+").findAll(version).mapNotNull { it.value.toIntOrNull() }.toList()
    }

    private fun refreshableSources(sources: Set<ActivityFetchSource>, state: AppState): Set<ActivityFetchSource> {
        // All expands to the five concrete sources, and sources that isActivitySourceAvailable
        // rejects for this state are then dropped.
        val expandedSources = if (sources.contains(ActivityFetchSource.All)) {
            setOf(
                ActivityFetchSource.GarminChina,
                ActivityFetchSource.GarminInternational,
                ActivityFetchSource.MageneChina,
                ActivityFetchSource.Coros,
                ActivityFetchSource.IGPSPORT,
            )
        } else {
            sources
        }

        return expandedSources.filter { source ->
            source != ActivityFetchSource.All && isActivitySourceAvailable(source, state)
        }.toSet()
    }

    private fun activityRefreshStatusMessage(
        attemptedSources: Set<ActivityFetchSource>,
        state: AppState,
    ): String? {
        // Returns, in set order, the first non-blank message of an attempted source whose session
        // is Unavailable, or null.
        return attemptedSources.asSequence()
            .mapNotNull { source ->
                val status = when (source) {
                    ActivityFetchSource.All -> null
                    ActivityFetchSource.GarminChina -> state.garminStatus
                    ActivityFetchSource.GarminInternational -> state.garminInternationalStatus
                    ActivityFetchSource.MageneChina -> state.onelapStatus
                    ActivityFetchSource.Coros -> state.corosStatus
                    ActivityFetchSource.IGPSPORT -> state.igpsportStatus
                }
                status?.takeIf { it.state == SessionState.Unavailable }
                    ?.message
                    ?.takeIf { it.isNotBlank() }
            }
            .firstOrNull()
    }

    internal fun statusForPlatform(state: AppState, platform: ExternalPlatform): ConnectionStatus {
        return when (platform) {
            ExternalPlatform.GarminChina -> state.garminStatus
            ExternalPlatform.GarminInternational -> state.garminInternationalStatus
            ExternalPlatform.MageneChina -> state.onelapStatus
            ExternalPlatform.Coros -> state.corosStatus
            ExternalPlatform.IGPSPORT -> state.igpsportStatus
            // Strava has no status field in the app state, so it gets a default ConnectionStatus.
            ExternalPlatform.Strava -> ConnectionStatus()
        }
    }

    /**
     * This helper and the two job helpers below throw through error() for any platform other than
     * the two Garmin regions.
     */
    private fun garminRestoreMutex(platform: ExternalPlatform): Mutex {
        return when (platform) {
            ExternalPlatform.GarminChina -> garminChinaRestoreMutex
            ExternalPlatform.GarminInternational -> garminInternationalRestoreMutex
            else -> error("${platform.raw} is not a Garmin web platform.")
        }
    }

    private fun garminRestoreJob(platform: ExternalPlatform): Job? {
        return when (platform) {
            ExternalPlatform.GarminChina -> garminChinaRestoreJob
            ExternalPlatform.GarminInternational -> garminInternationalRestoreJob
            else -> error("${platform.raw} is not a Garmin web platform.")
        }
    }

    private fun setGarminRestoreJob(platform: ExternalPlatform, job: Job?) {
        when (platform) {
            ExternalPlatform.GarminChina -> garminChinaRestoreJob = job
            ExternalPlatform.GarminInternational -> garminInternationalRestoreJob = job
            else -> error("${platform.raw} is not a Garmin web platform.")
        }
    }
}
