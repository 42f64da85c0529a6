package com.dorsator.vabridge.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.data.AppRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Handles activity selection and the start, resume, retry and cancel actions
// for syncing activities to Strava.
class VaBridgeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository(application)
    val state: StateFlow<AppState> = repository.state

    private val _activities = MutableStateFlow<List<ActivityRecord>>(emptyList())
    private val _selectedActivityIDs = MutableStateFlow<Set<String>>(emptySet())
    private val _isLoadingActivities = MutableStateFlow(false)
    private val _isSyncing = MutableStateFlow(false)
    private val _currentSyncResults = MutableStateFlow<List<SyncResultItem>>(emptyList())
    private val _isStopRequested = MutableStateFlow(false)
    private val _isRefreshingSyncStatus = MutableStateFlow(false)

    // Selection
    fun toggleActivity(id: String) {
        // The selection is frozen while syncing or refreshing sync status.
        if (_isSyncing.value || _isRefreshingSyncStatus.value) return
        val current = _selectedActivityIDs.value
        _selectedActivityIDs.value = if (current.contains(id)) current - id else current + id
    }

    fun selectAllSyncable() {
        if (_isSyncing.value || _isRefreshingSyncStatus.value) return
        _selectedActivityIDs.value = _activities.value.filter { it.isSyncableToStrava }.map { it.id }.toSet()
    }

    fun deselectAll() {
        if (_isSyncing.value || _isRefreshingSyncStatus.value) return
        _selectedActivityIDs.value = emptySet()
    }

    fun syncSelected() {
        // A new batch starts only when nothing else is syncing, refreshing or loading, the app
        // version allows sync, and Strava is connected.
        if (_isSyncing.value || _isRefreshingSyncStatus.value || _isLoadingActivities.value || isCurrentAppVersionTooLowForSync()) return
        if (state.value.stravaAuthState.connectionState != StravaConnectionState.Connected) return
        // Selected IDs that no longer match a loaded, syncable activity are skipped.
        val selected = _activities.value.filter { _selectedActivityIDs.value.contains(it.id) && it.isSyncableToStrava }
        if (selected.isEmpty()) return
        // Every item is seeded as Pending first, so resumeSync can later find the ones not yet
        // processed.
        _currentSyncResults.value = selected.map { pendingSyncResult(it) }
        startSyncBatch(selected)
    }

    fun requestStopSync() {
        // A stop request is recorded only while a sync is running; otherwise it is ignored.
        if (_isSyncing.value) {
            _isStopRequested.value = true
        }
    }

    fun resumeSync() {
        val pending = _currentSyncResults.value.filter { it.status == SyncStatus.Pending }.map { it.activity }
        startSyncBatch(pending)
    }

    fun cancelRemainingSync() {
        if (_isSyncing.value || _isRefreshingSyncStatus.value) return
        // Drops only the Pending items; finished and failed results stay visible and are
        // persisted.
        _currentSyncResults.value = _currentSyncResults.value.filter { it.status != SyncStatus.Pending }
        _selectedActivityIDs.value = emptySet()
        _isStopRequested.value = false
        persistSyncProgress()
    }

    fun retryFailedSync() {
        val failed = _currentSyncResults.value.filter { it.status == SyncStatus.Failed }.map { it.activity }
        startSyncBatch(failed)
    }

    fun retrySyncItem(item: SyncResultItem) {
        // Only Failed items can be retried one at a time.
        if (item.status != SyncStatus.Failed) return
        startSyncBatch(listOf(item.activity))
    }

    private fun persistSyncProgress() {
        repository.update { it.copy(currentSyncResults = _currentSyncResults.value) }
    }

}
