package com.dorsator.vabridge.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsator.vabridge.core.ActivityFetchSource
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.AppUpdateInfo
import com.dorsator.vabridge.core.DateRangeQuickMode
import com.dorsator.vabridge.core.DateRangeSelection
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.HomeNotice
import com.dorsator.vabridge.core.normalizeActivitySources
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.services.PlatformServices
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.time.LocalDate

class VaBridgeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository(application)
    val services = PlatformServices(application)
    private val state: StateFlow<AppState> = repository.state
    private val _activitySources = MutableStateFlow(setOf<ActivityFetchSource>())
    private val _activityRefreshMessage = MutableStateFlow<String?>(null)
    private val _homeNotice = MutableStateFlow<HomeNotice?>(null)
    val homeNotice: StateFlow<HomeNotice?> = _homeNotice
    private val _availableAppUpdate = MutableStateFlow<AppUpdateInfo?>(null)

    fun setKeepAwake(enabled: Boolean) {
        repository.update { it.copy(keepScreenAwakeDuringSync = enabled) }
    }

    /**
     * A null argument keeps that bound, so setRange(end = x) changes only the end date.
     */
    fun setRange(start: LocalDate? = null, end: LocalDate? = null) {
        repository.update {
            // A manually chosen range clears the quick-mode selection
            val updated = it.lastRange.copy(start ?: it.lastRange.startDate, end ?: it.lastRange.endDate, null)
            it.copy(lastRange = updated)
        }
    }

    fun setRangeQuickMode(mode: DateRangeQuickMode) {
        repository.update {
            it.copy(lastRange = DateRangeSelection.forQuick(mode))
        }
    }

    fun toggleActivitySource(source: ActivityFetchSource) {
        // Any message from the previous refresh is cleared once the selection changes.
        _activityRefreshMessage.value = null
        // Choosing All replaces the whole selection. Any other source first drops All, then flips
        // its own membership, and the result is normalized against the current app state.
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
            // A failed fetch keeps the notice already shown. A successful fetch that returns null
            // clears it.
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
            runCatching { services.appUpdate.fetchAvailableUpdate("2.1.4") }
                .onSuccess { _availableAppUpdate.value = it }
                .onFailure { Log.d("VaBridgeUpdate", "Failed to check app update", it) }
        }
    }

    private fun reportStravaClientState() {
        viewModelScope.launch {
            runCatching { services.strava.reportClientState() }
                .onFailure { Log.d("VaBridgeStrava", "Failed to report Android client state", it) }
            // Each call has its own runCatching, so a failed client-state report still lets the
            // version requirement refresh. Both run in order in one coroutine.
            runCatching { services.strava.refreshVersionRequirement() }
                .onFailure { Log.d("VaBridgeStrava", "Failed to refresh version requirement", it) }
        }
    }

    private fun restoreConfiguredAccounts() {
        val current = state.value
        if (!current.automaticLoginEnabled) return
        val platforms = buildList {
            if (current.onelapStatus.hasSavedCredentials) add(ExternalPlatform.MageneChina)
            if (current.corosStatus.hasSavedCredentials) add(ExternalPlatform.Coros)
            if (current.igpsportStatus.hasSavedCredentials) add(ExternalPlatform.IGPSPORT)
        }
        // Garmin restore starts here without checking saved credentials. It is gated only by the
        // automatic-login flag above.
        startGarminRestoreLoop()
        viewModelScope.launch {
            // Platforms are restored one at a time in a single coroutine. The disabled check reads
            // state.value when it is called, so it sees changes made after this list was built.
            platforms.forEach { platform ->
                runAutomaticOAuthLogin(
                    platform = platform,
                    attempt = { login(it) },
                    disabled = { state.value.automaticLoginDisabled.contains(it) },
                    stateFlow = state,
                    initialMessage = "${platform.title} 正在恢复登录...",
                    successMessage = "${platform.title} 已恢复登录",
                    failureMessage = "${platform.title} 自动恢复失败",
                    logTag = "VaBridgeExternal"
                )
            }
        }
    }

}
