package com.dorsator.vabridge.ui

import android.app.Application
import android.util.Log
import android.webkit.CookieManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.core.GarminPlatformConfig
import com.dorsator.vabridge.core.HomeNotice
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.garminChinaConfigOrNull
import com.dorsator.vabridge.core.mergeGarminCookieHeaders
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.diagnostics.DiagnosticLogState
import com.dorsator.vabridge.diagnostics.DiagnosticLogStore
import com.dorsator.vabridge.diagnostics.DiagnosticUnlockTracker
import com.dorsator.vabridge.diagnostics.DiagnosticUploadMetadataProvider
import com.dorsator.vabridge.services.GarminWebSessionService
import com.dorsator.vabridge.services.PlatformServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VaBridgeViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val repository = AppRepository.getInstance(application)
    private val diagnosticLogStore = AppRepository.diagnosticLogStore()
    private val diagnosticUploadMetadataProvider = DiagnosticUploadMetadataProvider(application)
    private val diagnosticUnlockTracker = DiagnosticUnlockTracker()
    internal val services = PlatformServices(application, repository)

    val state: StateFlow<AppState> = MutableStateFlow(
        repository.getState()
    )
    private val diagnosticLogState: StateFlow<DiagnosticLogState> = MutableStateFlow(
        diagnosticLogStore.getState()
    )
    private val _isSendingDiagnosticLogs = MutableStateFlow(false)
    val language: StateFlow<ResolvedAppLanguage> = MutableStateFlow(
        repository.parsedAppLanguage
    )
    private val _message = MutableStateFlow<String?>(null)
    private val _homeNotice = MutableStateFlow<HomeNotice?>(
        cachedHomeNotice(repository.getState().homeNoticeSnapshot)
    )
    private val _dismissedHomeNoticeKey = MutableStateFlow(repository.getDismissedHomeNoticeKey())

    private suspend fun restoreGarminInternationalConfiguredAccountIfNeeded(): Boolean {
        val currentState = state.value
        val status = currentState.garminInternationalStatus
        // Skips restoring when automatic login is off, or when there are neither saved credentials
        // nor a non-blank access token.
        if (!currentState.automaticLoginEnabled || (!status.hasSavedCredentials && status.accessToken.isNullOrBlank())) return false

        return restoreGarminInternationalConfiguredAccount()
    }

    private suspend fun restoreGarminChinaWebSessionFromCookieStore(): Boolean {
        // Throws when GarminChina has no config, instead of returning false like the other failure
        // paths.
        val config = garminChinaConfigOrNull(ExternalPlatform.GarminChina)
            ?: error("Required value was null.")
        // A blank merged header means the WebView holds no usable cookies, so the service is never
        // called and false is returned.
        val cookieHeader = garminCookieHeaderFromCookieStore(config).takeIf { it.isNotBlank() } ?: return false
        val currentStatus = state.value.garminStatus

        return try {
            (services.garmin as GarminWebSessionService).saveGarminWebSession(
                cookieHeader,
                currentStatus.refreshToken,
                false,
                currentStatus.accountName
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the catch-all below never swallows coroutine
            // cancellation and turns it into a plain false.
            throw error
        } catch (error: Throwable) {
            Log.d("VaBridgeAccounts", "Failed to restore Garmin China WebView session", error)
            false
        }
    }

    private fun garminCookieHeaderFromCookieStore(config: GarminPlatformConfig): String {
        val cookieManager = CookieManager.getInstance()
        // Cookies are accepted and pending ones flushed before reading, and getCookie yields null
        // for a URL with none, so the merge receives nullable entries.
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

    fun dismissHomeNotice() {
        val notice = _homeNotice.value ?: return
        // Non-dismissible notices and an absent notice make this a no-op.
        if (!notice.dismissible) return
        val dismissalKey = notice.dismissalKey
        // The key is persisted first, then mirrored into the in-memory flow so the notice hides
        // right away.
        repository.setDismissedHomeNoticeKey(dismissalKey)
        _dismissedHomeNoticeKey.value = dismissalKey
    }

    fun dismissMessage() {
        _message.value = null
    }

    fun registerDiagnosticUnlockTap() {
        // Taps are only counted while locked; the unlock message appears once, when the tracker
        // reports the threshold.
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

    fun clearDiagnosticLogs() {
        try {
            diagnosticLogStore.clearCurrentFile()
        } catch (_: Exception) {
            // If clearing fails, the size is still re-read so the shown size matches what is on
            // disk.
            diagnosticLogStore.refreshFileSize()
        }
    }

    fun sendDiagnosticLogs() {
        // Repeated taps are ignored while an upload runs; the flag is only cleared in the finally
        // block below.
        if (_isSendingDiagnosticLogs.value) return
        viewModelScope.launch {
            // The name is trimmed, so a whitespace-only name counts as missing.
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
            // The token is not trimmed; only a null or blank token counts as missing.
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
            // Set only after both checks pass, so the early returns above never leave the flag
            // stuck at true.
            _isSendingDiagnosticLogs.value = true
            try {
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
                // Joins whichever parts exist, for example "File: a.log · ID: 42"; when both are
                // null the plain success text is used.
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
                // Only the exception class name is recorded, not its message.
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
                // The file size is refreshed because the upload_* records above add to the log
                // file whether or not the upload succeeded.
                _isSendingDiagnosticLogs.value = false
                diagnosticLogStore.refreshFileSize()
            }
        }
    }

    fun recordGarminInternationalWebEvent(event: String, details: Map<String, Any?> = emptyMap()) {
        diagnosticLogStore.record("garmin_international.web_login.$event", details)
    }

    fun recordGarminChinaWebEvent(event: String, details: Map<String, Any?> = emptyMap()) {
        diagnosticLogStore.record("garmin_china.web_login.$event", details)
    }

    fun setGarminCoordinateTransformMode(mode: GPSCoordinateTransformMode) {
        repository.update { it.copy(garminCoordinateTransformMode = mode) }
    }

}
