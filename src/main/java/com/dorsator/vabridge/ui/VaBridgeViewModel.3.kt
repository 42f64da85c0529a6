package com.dorsator.vabridge.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.services.PlatformServices
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VaBridgeViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AppRepository(application)
    private val services = PlatformServices(application)
    val state: StateFlow<AppState> = repository.state
    val message: StateFlow<String?> = repository.message

    private suspend fun restoreGarminChinaConfiguredAccount(): Boolean {
        val restored = runCatching {
            services.garmin.verifyStoredCredentials(false)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.d("VaBridgeAccounts", "Failed to restore Garmin China saved session", error)
        }.getOrDefault(false).let { verified ->
            // Fall back to the web session kept in the cookie store.
            verified || restoreGarminChinaWebSessionFromCookieStore()
        }
        if (!restored) {
            val status = state.value.garminStatus
            repository.setStatus(ExternalPlatform.GarminChina, status.copy(
                state = preserveAvailableAfterTransientRestoreFailure(status.state),
                hasSavedCredentials = status.hasSavedCredentials || !status.accessToken.isNullOrBlank(),
                message = status.message ?: "佳明中国网页登录会话需要恢复，请点网页登录。",
                updatedAtEpochSeconds = Instant.now().epochSecond
            ))
        }
        return restored
    }

    private suspend fun restoreGarminInternationalConfiguredAccount(): Boolean {
        val restored = runCatching {
            services.garminInternational.verifyStoredCredentials(false)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.d("VaBridgeAccounts", "Failed to restore Garmin International saved session", error)
        }.getOrDefault(false)
        if (!restored) {
            val status = state.value.garminInternationalStatus
            repository.setStatus(ExternalPlatform.GarminInternational, status.copy(
                state = preserveAvailableAfterTransientRestoreFailure(status.state),
                hasSavedCredentials = status.hasSavedCredentials || !status.accessToken.isNullOrBlank(),
                message = status.message ?: "佳明国际网页登录会话需要恢复，请点网页登录。",
                updatedAtEpochSeconds = Instant.now().epochSecond
            ))
        }
        return restored
    }

    private val garminChinaRestoreMutex = Mutex()
    private val garminInternationalRestoreMutex = Mutex()

    private fun startGarminRestoreLoop() {
        startGarminRegionRestoreLoop(ExternalPlatform.GarminChina)
        startGarminRegionRestoreLoop(ExternalPlatform.GarminInternational)
    }

    private fun startGarminRegionRestoreLoop(platform: ExternalPlatform) {
        val currentJob = garminRestoreJob(platform)
        val nextJob = viewModelScope.launch {
            // Cancel and wait for this region's previous loop inside the new job, so two loops
            // never restore the same region at once.
            currentJob?.cancelAndJoin()
            restoreGarminRegionUntilAvailable(platform)
        }
        setGarminRestoreJob(platform, nextJob)
    }

    // Retries with a growing delay until the region's session is restored or automatic login is off.
    private suspend fun restoreGarminRegionUntilAvailable(platform: ExternalPlatform) {
        var failureCount = 0
        while (coroutineContext.isActive && state.value.automaticLoginEnabled) {
            val status = statusForPlatform(state.value, platform)
            // With neither saved credentials nor a token, there is nothing to restore and the loop
            // ends.
            if (!status.hasSavedCredentials && status.accessToken.isNullOrBlank()) return
            // The first attempt runs at once; only attempts after a failure wait, with the delay
            // chosen from the failure count.
            if (failureCount > 0) {
                delay(GarminRestoreRetryPolicy.delayAfterFailure(failureCount))
            }
            val restored = when (platform) {
                // The per-region mutex serialises this restore with any other holder of the same
                // lock.
                ExternalPlatform.GarminChina -> garminChinaRestoreMutex.withLock {
                    restoreGarminChinaConfiguredAccountIfNeeded()
                }
                ExternalPlatform.GarminInternational -> garminInternationalRestoreMutex.withLock {
                    restoreGarminInternationalConfiguredAccountIfNeeded()
                }
                else -> return
            }
            if (restored) return
            failureCount += 1
        }
    }

    private suspend fun restoreGarminChinaConfiguredAccountIfNeeded(): Boolean {
        val current = state.value
        val status = current.garminStatus
        // Re-checked here because the state may have changed during the retry delay or while
        // waiting for the lock.
        if (!current.automaticLoginEnabled) return false
        if (!status.hasSavedCredentials && status.accessToken.isNullOrBlank()) return false
        return restoreGarminChinaConfiguredAccount()
    }

}
