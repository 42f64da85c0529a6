package com.dorsator.vabridge.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsator.vabridge.core.ActivityFetchSource
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.ConnectionStatus
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.core.StravaAuthState
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.core.isActivitySourceAvailable
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.services.PlatformServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

class VaBridgeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository(application)

    internal val services = PlatformServices.create(application, repository)

    val state: StateFlow<AppState> = repository.state

    private val _isLoadingActivities = MutableStateFlow(false)

    private val _isSyncing = MutableStateFlow(false)

    private val _currentSyncResults = MutableStateFlow<List<SyncResultItem>>(emptyList())

    private val _isRefreshingSyncStatus = MutableStateFlow(false)

    private val _message = MutableStateFlow<String?>("")
    val message: StateFlow<String?> = _message

    private var garminChinaRestoreJob: Job? = null
    private var garminInternationalRestoreJob: Job? = null
    private val garminChinaRestoreMutex = Mutex()
    private val garminInternationalRestoreMutex = Mutex()

    /**
     * Results with other IDs pass through unchanged; progress is persisted after every call, even
     * when no ID matched.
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
        // Only one of syncing, loading activities or refreshing sync status may run at a time, so
        // a refresh is skipped rather than queued while another is active.
        if (_isSyncing.value || _isRefreshingSyncStatus.value || _isLoadingActivities.value) {
            return
        }

        _isRefreshingSyncStatus.value = true
        viewModelScope.launch {
            try {
                // The list is read once up front; results replaced during the loop are not
                // revisited in this pass.
                val resultsToRefresh = _currentSyncResults.value.filter { it.status == SyncStatus.Submitted }
                for (result in resultsToRefresh) {
                    // Without an upload ID there is nothing to poll, so the user is told to check
                    // Strava instead of risking a duplicate upload, and the next record is tried.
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
                    // Success is reported only once the upload reaches Completed, not while it is
                    // still Submitted.
                    if (updated.status == SyncStatus.Completed) {
                        services.strava.reportSyncSuccess(listOf(updated))
                    }
                    // After a rate-limited check the remaining records are left Submitted for a
                    // later refresh.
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
        val url = services.strava.beginOAuth()
        return Intent(Intent.ACTION_VIEW, url)
    }

    fun handleDeepLink(intentData: Uri?) {
        // The token exchange starts only when the callback was accepted.
        if (intentData != null && services.strava.handleOAuthCallback(intentData)) {
            viewModelScope.launch {
                services.strava.exchangeCapturedCodeForToken()
            }
        }
    }

    fun disconnectStrava() {
        repository.update { it.copy(stravaAuthState = StravaAuthState()) }
    }

    private fun isCurrentAppVersionTooLowForSync(): Boolean {
        // With no minimum version from the auth state, sync is never blocked.
        return isVersionLowerThanRequired("2.1.4", state.value.stravaAuthState.minimumVersionRequired)
    }

    /**
     * Missing trailing components count as 0, so "2.1" and "2.1.0" are equal (false), while
     * "2.1.4" against "2.2" stops at 1 < 2 (true). A null or digit-free version on either side
     * yields false.
     */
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
        // Every run of digits is a component, so "v2.10-beta3" gives [2, 10, 3]; runs too large
        // for Int are dropped.
        return Regex("\\d+").findAll(version).mapNotNull { it.value.toIntOrNull() }.toList()
    }

    private fun refreshableSources(sources: Set<ActivityFetchSource>, state: AppState): Set<ActivityFetchSource> {
        // All expands to every concrete source, and only sources available in the given state are
        // kept, so All itself is never returned.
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
        // Only the first non-blank message of an Unavailable source is returned, in the set's
        // iteration order; null if none.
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

    private fun statusForPlatform(state: AppState, platform: ExternalPlatform): ConnectionStatus? {
        return when (platform) {
            ExternalPlatform.GarminChina -> state.garminStatus
            ExternalPlatform.GarminInternational -> state.garminInternationalStatus
            ExternalPlatform.MageneChina -> state.onelapStatus
            ExternalPlatform.Coros -> state.corosStatus
            ExternalPlatform.IGPSPORT -> state.igpsportStatus
            // Strava gets a default status here instead of a stored one.
            ExternalPlatform.Strava -> ConnectionStatus()
        }
    }

    /**
     * Only the two Garmin platforms have restore state; any other platform throws
     * IllegalStateException.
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
