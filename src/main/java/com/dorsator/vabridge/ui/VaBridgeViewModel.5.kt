package com.dorsator.vabridge.ui

import android.app.Application
import android.webkit.CookieManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsator.vabridge.core.Credentials
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.core.GarminPlatformConfig
import com.dorsator.vabridge.core.garminChinaConfigOrNull
import com.dorsator.vabridge.core.getGarminInternationalConfig
import com.dorsator.vabridge.core.isGarminWebPlatform
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.services.PlatformServices
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

// Members used here and declared elsewhere in this class:
//   val state: StateFlow<AppState>
//   private fun startGarminRegionRestoreLoop(platform: ExternalPlatform)
//   private fun garminRestoreMutex(platform: ExternalPlatform): Mutex
//   private fun garminRestoreJob(platform: ExternalPlatform): Job?
//   private fun setGarminRestoreJob(platform: ExternalPlatform, job: Job?)
class VaBridgeViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = AppRepository(application)
    private val services = PlatformServices(
        application = application,
        repository = repository,
        onStateChanged = {},
        onMessage = {},
        onGarminAuthenticationExpired = {},
    )
    private val _message = MutableStateFlow<String?>(null)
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
        // Garmin web platforms keep no username or password here. The username is trimmed but the
        // password is stored as typed.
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
            viewModelScope.launch {
                // Detaches the restore job before cancelling it and waits until it has stopped, so
                // it cannot restore a session while cookies and credentials are being cleared.
                val job = garminRestoreJob(platform)
                setGarminRestoreJob(platform, null)
                job?.cancelAndJoin()
                // This lock is also held by verify, so a Garmin check never runs halfway through
                // clearing.
                val mutex = garminRestoreMutex(platform)
                mutex.withLock {
                    when (platform) {
                        ExternalPlatform.GarminChina -> {
                            // Throws if GarminChina has no China config.
                            val config = checkNotNull(platform.garminChinaConfigOrNull())
                            clearGarminCookies(config)
                            repository.clearCredentials(platform)
                        }
                        ExternalPlatform.GarminInternational -> {
                            val config = getGarminInternationalConfig()
                            clearGarminCookies(config)
                            repository.clearCredentials(platform)
                        }
                        else -> Unit
                    }
                }
                // Restarts restore only after clearing, so it begins from an empty session.
                if (state.value.automaticLoginEnabled) {
                    startGarminRegionRestoreLoop(platform)
                }
            }
            return
        }
        repository.clearCredentials(platform)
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
     * Expires every cookie currently visible for the three Garmin URLs, so the next sign-in starts
     * without a session.
     */
    private fun clearGarminCookies(config: GarminPlatformConfig) {
        val cookieManager = CookieManager.getInstance()
        val sourceUrls = listOf(config.connectBaseUrl, config.serviceUrl, config.ssoBaseUrl)
        // Cookie names come from "name=value" pairs; blank names are dropped, and the set removes
        // duplicates shared across URLs.
        val cookieNames = sourceUrls
            .flatMap { sourceUrl ->
                cookieManager.getCookie(sourceUrl)
                    ?.split(";")
                    ?.mapNotNull { cookie -> cookie.substringBefore("=").trim().takeIf { name -> name.isNotEmpty() } }
                    .orEmpty()
            }
            .toSet()
        val cookieDomain = config.cookieDomain
        // A cookie is only replaced by one with the same path and domain, so each name is expired
        // under every listed path, both host-only and with Domain. With 2 names this makes 3 × 2 ×
        // 6 × 2 = 72 setCookie calls.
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
        // Writes the expired cookies to storage; with no cookies found, this is the only step that
        // runs.
        cookieManager.flush()
    }
    fun verify(platform: ExternalPlatform) {
        viewModelScope.launch {
            // Does nothing when the platform has no service.
            val service = services.serviceFor(platform) ?: return@launch
            val staged = if (platform.isGarminWebPlatform) {
                val mutex = garminRestoreMutex(platform)
                mutex.withLock {
                    service.verifyStoredCredentials()
                }
            } else {
                service.verifyStoredCredentials()
            }
            // These platforms never get a status message.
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
}
