package com.dorsator.vabridge.services

import android.content.Context
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.data.AppRepository
import com.dorsator.vabridge.diagnostics.DiagnosticLogger
import com.dorsator.vabridge.diagnostics.DiagnosticUploadService
import com.dorsator.vabridge.diagnostics.NoOpDiagnosticLogger
import okhttp3.OkHttpClient

class PlatformServices(
    context: Context,
    private val repository: AppRepository,
    diagnosticLogger: DiagnosticLogger = NoOpDiagnosticLogger,
) {
    /**
     * One client for all HTTP services; redirects are not followed, so callers receive 3xx
     * responses directly.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .build()

    private val garminInternationalWebTransport = GarminInternationalWebViewTransport(
        context = context,
        diagnostics = diagnosticLogger,
    )

    val garminInternational = GarminInternationalService(
        repository,
        garminInternationalWebTransport,
        diagnosticLogger,
    )
    /**
     * Strava fetches original files through the Garmin International archive download.
     */
    val strava = StravaService(
        repository = repository,
        http = http,
        diagnostics = diagnosticLogger,
        originalDownloader = garminInternational::downloadActivityArchive,
    )
    val diagnostics = DiagnosticUploadService(http)
    val homeNotice = HomeNoticeService(http)
    val appUpdate = AppUpdateService(http)

    val garmin = GarminChinaService(repository, http, diagnosticLogger)
    val onelap = GenericPlatformService(repository, ExternalPlatform.MageneChina, http, diagnosticLogger)
    /**
     * Coros and IGPSPORT get no diagnostic logger, so they fall back to their default.
     */
    val coros = GenericPlatformService(repository, ExternalPlatform.Coros, http)
    val igpsport = GenericPlatformService(repository, ExternalPlatform.IGPSPORT, http)

    fun serviceFor(platform: ExternalPlatform): PlatformService? {
        return when (platform) {
            ExternalPlatform.GarminChina -> garmin
            ExternalPlatform.GarminInternational -> garminInternational
            ExternalPlatform.MageneChina -> onelap
            ExternalPlatform.Coros -> coros
            ExternalPlatform.IGPSPORT -> igpsport
            // Strava has no PlatformService here, so callers must handle null.
            ExternalPlatform.Strava -> null
        }
    }

    /**
     * Only the WebView transport is released here.
     */
    fun close() {
        garminInternationalWebTransport.close()
    }
}
