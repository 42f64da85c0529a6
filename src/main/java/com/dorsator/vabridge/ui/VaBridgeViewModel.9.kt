package com.dorsator.vabridge.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.core.isWithinOneYear
import com.dorsator.vabridge.core.runActivityBatch
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.services.PlatformServices
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VaBridgeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository(application)
    private val services = PlatformServices(application)
    private val _state = MutableStateFlow(repository.read())
    val state: StateFlow<AppState> = _state
    private val language: StateFlow<ResolvedAppLanguage> = services.language
    private val _isLoadingActivities = MutableStateFlow(false)
    private val _isSyncing = MutableStateFlow(false)
    private val _currentSyncResults = MutableStateFlow<List<SyncResultItem>>(emptyList())
    private val _isStopRequested = MutableStateFlow(false)
    private val _isRefreshingSyncStatus = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)
    private var refreshAfterSyncStops = false
    private fun startSyncBatch(selected: List<ActivityRecord>) {
        // Sync never overlaps loading or status refresh, and an empty selection does nothing.
        if (_isSyncing.value || _isRefreshingSyncStatus.value || _isLoadingActivities.value || selected.isEmpty()) return
        if (isCurrentAppVersionTooLowForSync()) return
        if (state.value.stravaAuthState.connectionState != StravaConnectionState.Connected) return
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
        // Dates use the device time zone, so a start just after local midnight counts as the next
        // day.
        val rangeStart = selected.minOf {
            Instant.ofEpochSecond(it.startTimeEpochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
        }
        val rangeEnd = selected.maxOf {
            Instant.ofEpochSecond(it.startTimeEpochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
        }
        if (!DateRangeSelection(rangeStart, rangeEnd).isWithinOneYear) {
            _message.value = L10n.text(
                language.value,
                "每次最多同步一年内的活动。",
                "Each batch can cover no more than one year.",
            )
            return
        }
        _isSyncing.value = true
        _isStopRequested.value = false
        _message.value = null
        // Only the selected activities are reset to pending; other entries keep their earlier
        // status.
        _currentSyncResults.value = _currentSyncResults.value.map { item ->
            if (item.activity.id in activityIDs) pendingSyncResult(item.activity) else item
        }
        // Pending state is saved before the network work starts.
        persistSyncProgress()
        viewModelScope.launch {
            try {
                val authorization = services.strava.authorizeSync(selected)
                if (authorization.allowed) {
                    runActivityBatch(
                        selected,
                        { _isStopRequested.value || state.value.stravaAuthState.athleteID != accountID },
                        { activity -> services.strava.syncActivity(activity, accountID) },
                        ::replaceSyncResult,
                    )
                    val results = _currentSyncResults.value
                    // With no results, the stored sync results are left untouched.
                    if (results.isNotEmpty()) {
                        // Only this batch's activities still bound to the current athlete are
                        // reported; stale results from earlier batches are excluded.
                        val submittedResults = results.filter {
                            it.activity.id in activityIDs && it.targetAccountID == state.value.stravaAuthState.athleteID
                        }
                        runCatching { services.strava.reportSyncSuccess(submittedResults) }.onFailure { error ->
                            Log.d("VaBridgeStrava", "Failed to report sync success", error)
                        }
                        repository.update {
                            it.copy(syncResults = results, syncResultsUpdatedAt = Instant.now().epochSecond)
                        }
                    }
                } else {
                    _message.value = authorization.message
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends as cancelled and is not
                // shown as an error message.
                throw error
            } catch (error: Exception) {
                _message.value = error.message
            } finally {
                _isSyncing.value = false
                persistSyncProgress()
                // A refresh requested during the sync is deferred until the batch has finished.
                if (refreshAfterSyncStops) {
                    resetBatchAndRefreshActivities()
                }
            }
        }
    }
    private fun pendingSyncResult(activity: ActivityRecord) = SyncResultItem(
        activity = activity,
        status = SyncStatus.Pending,
        message = L10n.text(language.value, "等待开始同步。", "Waiting to start sync."),
        targetAccountID = state.value.stravaAuthState.athleteID,
    )
    /**
     * Only status fields are copied; the stored activity record stays as it was.
     */
    private fun replaceSyncResult(item: SyncResultItem) =
        updateSyncResult(item.activity.id) { it.copy(
            status = item.status,
            message = item.message,
            activityType = item.activityType,
            duplicateStravaActivityID = item.duplicateStravaActivityID,
        ) }
}
