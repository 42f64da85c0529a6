package com.dorsator.vabridge.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsator.vabridge.core.ActivityFetchSource
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.isWithinOneYear
import com.dorsator.vabridge.core.normalizeActivitySources
import com.dorsator.vabridge.services.PlatformServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Excerpt of VaBridgeViewModel: this part holds the activity loading flow, which fetches
// activities from each refreshable source, publishes the sorted result and the refresh message.
// Members used here that are declared in other parts:
//   private fun refreshableSources(sources: Set<ActivityFetchSource>, state: AppState): Set<ActivityFetchSource>
//   private fun activityRefreshStatusMessage(attemptedSources: Set<ActivityFetchSource>, state: AppState): String
class VaBridgeViewModel(application: Application) : AndroidViewModel(application) {
    internal val services = PlatformServices(application)
    val state: StateFlow<AppState> = services.stateStore.state

    val language: StateFlow<ResolvedAppLanguage> = state
        .map { it.appLanguagePreference.resolvedLanguage() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ResolvedAppLanguage.english)

    private val _activities = MutableStateFlow<List<ActivityRecord>>(emptyList())

    private val _selectedActivityIDs = MutableStateFlow<Set<String>>(emptySet())

    private val _activitySources = MutableStateFlow<Set<ActivityFetchSource>>(emptySet())

    private val _isLoadingActivities = MutableStateFlow(false)

    private val _activityRefreshMessage = MutableStateFlow<String?>(null)

    private val _loadingSummary = MutableStateFlow("")

    private val _isSyncing = MutableStateFlow(false)

    val message: StateFlow<String> = state
        .map { it.lastSyncResult?.message ?: "" }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // Serialize Garmin fetches with session restores for the same account region.
    private val garminChinaRestoreMutex = Mutex()
    private val garminInternationalRestoreMutex = Mutex()

    private fun loadActivities() {
        // Skip silently while a sync or another load is in progress, so two loads do not
        // interleave writes to the list.
        if (_isSyncing.value || _isLoadingActivities.value) {
            return
        }
        // Reject ranges over one year before any loading state changes, so only the message is
        // shown.
        if (!isWithinOneYear(state.value.lastRange)) {
            _activityRefreshMessage.value = L10n.text(
                language = language.value,
                zh = "每次最多选择一年，请调整日期范围。",
                en = "Select a date range of no more than one year.",
            )
            return
        }
        // Set before launching so a second call made before the coroutine starts is already
        // rejected.
        _isLoadingActivities.value = true
        _loadingSummary.value = ""
        _activityRefreshMessage.value = null
        viewModelScope.launch {
            try {
                // Read state once so every source fetches the same range.
                val currentState = state.value
                val range = currentState.lastRange
                val sources = normalizeActivitySources(_activitySources.value, currentState)
                val attemptedSources = refreshableSources(sources, currentState)
                val errors = mutableListOf<String>()
                val merged = mutableListOf<ActivityRecord>()
                for (source in attemptedSources) {
                    try {
                        val items = when (source) {
                            ActivityFetchSource.All -> emptyList()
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
                        // One failing source does not stop the others. Its name and message (empty
                        // if null) are kept for the combined message.
                        errors.add("${source.name}: ${exception.message.orEmpty()}")
                    }
                }
                // Newest first across all sources. The sort is stable, so equal start dates keep
                // source order.
                val sorted = merged.sortedByDescending { it.startDate }
                _activities.value = sorted
                // Keep only selections whose activity is still listed. For example, selected {a,
                // b} with new ids {b, c} leaves {b}.
                _selectedActivityIDs.value = _selectedActivityIDs.value.intersect(sorted.map { it.id }.toSet())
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
                // This runs even when loading failed or was cancelled. Its own errors are logged
                // and swallowed so the loading flag below is still cleared.
                try {
                    services.strava.refreshVersionRequirement()
                } catch (error: Throwable) {
                    Log.d("VaBridgeStrava", "Failed to refresh version requirement", error)
                }
                // Cleared in finally so the loading state ends on success, error or cancellation.
                _isLoadingActivities.value = false
            }
        }
    }

}
