package com.dorsator.vabridge.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsator.vabridge.core.ActivityFetchSource
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.AppColorSchemePreference
import com.dorsator.vabridge.core.AppLanguagePreference
import com.dorsator.vabridge.core.AppUpdateInfo
import com.dorsator.vabridge.core.HomeNotice
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.normalizeActivitySources
import com.dorsator.vabridge.core.recoverActivityBatch
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.diagnostics.DiagnosticLogStore
import com.dorsator.vabridge.diagnostics.DiagnosticUnlockTracker
import com.dorsator.vabridge.diagnostics.DiagnosticUploadMetadataProvider
import com.dorsator.vabridge.services.ActivityPageEvents
import com.dorsator.vabridge.services.PlatformServices
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

// Sets up the shared state flows for activities, sync, diagnostics and home notices, starts the
// collectors that keep them current, and exposes their read-only views along with the actions
// that update app settings.
class VaBridgeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context is used so these long-lived objects never hold a reference to an
     * Activity.
     */
    private val repository = AppRepository(application.applicationContext)
    private val diagnosticLogStore = DiagnosticLogStore(application.applicationContext)
    private val diagnosticUploadMetadataProvider = DiagnosticUploadMetadataProvider(application.applicationContext)
    private val diagnosticUnlockTracker = DiagnosticUnlockTracker()
    internal val services = PlatformServices(application.applicationContext, repository, diagnosticLogStore)
    val state = repository.state
    val fitImport = FitImportController(application.applicationContext, services.strava, state, viewModelScope)

    val diagnosticLogState = diagnosticLogStore.state
    private val _isSendingDiagnosticLogs = MutableStateFlow(false)
    val isSendingDiagnosticLogs = _isSendingDiagnosticLogs.asStateFlow()
    /**
     * Eagerly started with an initial value computed right away, so language.value is already
     * usable by the event collector in init.
     */
    val language = state.map { L10n.resolve(it.languagePreference) }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        L10n.resolve(state.value.languagePreference)
    )
    /**
     * The mapped state value is ignored; the check only re-runs each time state emits.
     */
    val appVersionTooLowForSync = state.map { isCurrentAppVersionTooLowForSync() }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        isCurrentAppVersionTooLowForSync()
    )

    private val _activities = MutableStateFlow<List<ActivityRecord>>(emptyList())
    val activities = _activities.asStateFlow()
    private val _selectedActivityIDs = MutableStateFlow<Set<String>>(emptySet())
    val selectedActivityIDs = _selectedActivityIDs.asStateFlow()
    private val _activitySources = MutableStateFlow(setOf(ActivityFetchSource.All))
    /**
     * The selection is always exposed after normalization against the current app state, including
     * the initial value.
     */
    val activitySources = combine(_activitySources, state) { selected, appState ->
        normalizeActivitySources(selected, appState)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        normalizeActivitySources(_activitySources.value, state.value)
    )
    private val _isLoadingActivities = MutableStateFlow(false)
    val isLoadingActivities = _isLoadingActivities.asStateFlow()
    private val _activityRefreshMessage = MutableStateFlow<String?>(null)
    val activityRefreshMessage = _activityRefreshMessage.asStateFlow()
    private val _loadingSummary = MutableStateFlow("")
    val loadingSummary = _loadingSummary.asStateFlow()
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing = _isSyncing.asStateFlow()
    /**
     * Seeded from the persisted lastSyncResults, so earlier results show up before any new sync
     * runs.
     */
    private val _currentSyncResults = MutableStateFlow(recoverActivityBatch(state.value.lastSyncResults))
    val currentSyncResults = _currentSyncResults.asStateFlow()
    private val _isStopRequested = MutableStateFlow(false)
    val isStopRequested = _isStopRequested.asStateFlow()
    private val _isRefreshingSyncStatus = MutableStateFlow(false)
    val isRefreshingSyncStatus = _isRefreshingSyncStatus.asStateFlow()
    private val _showingRefreshConfirmation = MutableStateFlow(false)
    val showingRefreshConfirmation = _showingRefreshConfirmation.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()
    private val _homeNotice = MutableStateFlow<HomeNotice?>(null)
    val homeNotice = _homeNotice.asStateFlow()
    private val _availableAppUpdate = MutableStateFlow<AppUpdateInfo?>(null)
    val availableAppUpdate = _availableAppUpdate.asStateFlow()
    /**
     * Each Garmin region has its own lock and job, so one can be cancelled without touching the
     * other.
     */
    private val garminChinaRestoreMutex = Mutex()
    private val garminInternationalRestoreMutex = Mutex()
    private var garminChinaRestoreJob: Job? = null
    private var garminInternationalRestoreJob: Job? = null
    private var hasAutomaticallyLoadedActivities = false
    private var refreshAfterSyncStops = false
    /**
     * The dismissed key is read from the repository only once, when the ViewModel is created.
     */
    private val _dismissedHomeNoticeKey = MutableStateFlow(repository.dismissedHomeNoticeKey())
    /**
     * A notice is hidden only while its dismissal key equals the stored dismissed key; a new key
     * makes it visible again. The value is null until the first combine runs.
     */
    val visibleHomeNotice = combine(homeNotice, _dismissedHomeNoticeKey) { notice, dismissedKey ->
        notice?.takeIf { it.dismissalKey != dismissedKey }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        // Progress events only update the summary while a load is running; events that arrive at
        // any other time are dropped.
        ActivityPageEvents.events.onEach { event ->
            if (_isLoadingActivities.value) {
                // Any category not listed here, including an unknown one, is shown as IGPSPORT.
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
        refreshHomeNotice()
        refreshAppUpdate()
        reportStravaClientState()
        restoreConfiguredAccounts()
        // Writes the normalized set back into the stored selection, so a later update starts from
        // what is currently valid and not from the raw earlier choice.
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

    fun setAutomaticLogin(enabled: Boolean) {
        repository.update { it.copy(enableAutomaticLogin = enabled) }
        // When disabled, both restore jobs are cancelled and their references cleared, so stale
        // jobs are never cancelled twice or reused.
        if (enabled) startGarminRestoreLoop() else {
            garminChinaRestoreJob?.cancel(); garminChinaRestoreJob = null
            garminInternationalRestoreJob?.cancel(); garminInternationalRestoreJob = null
        }
    }

}
