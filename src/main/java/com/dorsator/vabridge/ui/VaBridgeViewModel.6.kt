package com.dorsator.vabridge.ui

import android.app.Application
import android.webkit.WebView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.services.PlatformServices
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VaBridgeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository(application)
    private val services = PlatformServices(application, repository)

    private val _selectedActivityIDs = MutableStateFlow<Set<String>>(emptySet())
    private val _isLoadingActivities = MutableStateFlow(false)
    private val _isSyncing = MutableStateFlow(false)
    private val _currentSyncResults = MutableStateFlow<List<SyncResultItem>>(emptyList())
    private val _isStopRequested = MutableStateFlow(false)
    private val _isRefreshingSyncStatus = MutableStateFlow(false)
    private val _showingRefreshConfirmation = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    // Serialize session saves with the automatic restore loop of each region.
    private val garminChinaRestoreMutex = Mutex()
    private val garminInternationalRestoreMutex = Mutex()

    fun saveGarminChinaWebSession(
        cookieHeader: String,
        csrfToken: String?,
        confirmedByWebView: Boolean,
        accountNameHint: String?,
        onComplete: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // Detach the running restore job before cancelling it, so the slot never holds a job
            // that is being torn down.
            val job = garminRestoreJob(ExternalPlatform.GarminChina)
            setGarminRestoreJob(ExternalPlatform.GarminChina, null)
            // Wait for the restore loop to finish so it cannot write a session while this save
            // runs.
            job?.cancelAndJoin()
            val restored = garminChinaRestoreMutex.withLock {
                services.garmin.saveGarminWebSession(
                    cookieHeader,
                    csrfToken,
                    confirmedByWebView,
                    accountNameHint
                )
            }
            // Status is read after the save, so the message reflects this attempt.
            onComplete(restored, state.value.garminStatus.message)
            // Restart automatic restore only when this save failed and automatic login is on; a
            // successful save leaves the loop stopped.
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
        onComplete: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            val job = garminRestoreJob(ExternalPlatform.GarminInternational)
            setGarminRestoreJob(ExternalPlatform.GarminInternational, null)
            job?.cancelAndJoin()
            val restored = garminInternationalRestoreMutex.withLock {
                // A supplied WebView selects the WebView-backed save; otherwise the plain save
                // runs.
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
        // Close services before the base cleanup runs.
        services.close()
        super.onCleared()
    }

    fun refreshActivities() {
        if (_isRefreshingSyncStatus.value || _isLoadingActivities.value) {
            return
        }
        // Refreshing mid-sync would discard the batch, so ask for confirmation first.
        if (_isSyncing.value) {
            _showingRefreshConfirmation.value = true
        } else {
            resetBatchAndRefreshActivities()
        }
    }

    fun refreshActivitiesAutomatically() {
        // Automatic refresh runs at most once per ViewModel and never interrupts a sync or an
        // ongoing load.
        if (_isSyncing.value || _isRefreshingSyncStatus.value || _isLoadingActivities.value || hasAutomaticallyLoadedActivities) {
            return
        }
        // Set before loading, so a failed load is not retried automatically.
        hasAutomaticallyLoadedActivities = true
        resetBatchAndRefreshActivities()
    }

    fun dismissRefreshConfirmation() {
        _showingRefreshConfirmation.value = false
    }

    fun confirmCancelSyncAndRefresh() {
        dismissRefreshConfirmation()
        if (_isSyncing.value) {
            // The refresh waits until the stop completes instead of running alongside the sync.
            refreshAfterSyncStops = true
            requestStopSync()
        } else {
            resetBatchAndRefreshActivities()
        }
    }

    private fun resetBatchAndRefreshActivities() {
        // A direct refresh supersedes any refresh deferred until sync stops.
        refreshAfterSyncStops = false
        // With an empty batch, stored recent results stay as they were.
        if (_currentSyncResults.value.isNotEmpty()) {
            // Only finished items are kept; pending ones are dropped.
            repository.update { current ->
                val completedResults = _currentSyncResults.value.filter { it.status != SyncStatus.Pending }
                current.copy(recentSyncResults = completedResults)
            }
        }
        _currentSyncResults.value = emptyList()
        _selectedActivityIDs.value = emptySet()
        _isStopRequested.value = false
        _message.value = null
        loadActivities()
    }

    private var hasAutomaticallyLoadedActivities = false
    private var refreshAfterSyncStops = false
}
