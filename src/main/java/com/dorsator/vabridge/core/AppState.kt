/*
 * Holds the app's settings, platform connections and last sync outcome as one immutable value, so
 * a change is made by copying it with new fields rather than by mutating it.
 */
package com.dorsator.vabridge.core

/**
 * With no arguments, connections holds one PlatformConnection per ExternalPlatform entry, each
 * built with true, so a new enum entry adds a connection. Each platform starts with an empty
 * ConnectionStatus and NeverConvert as its transform mode. Legal terms and the COROS privacy
 * policy start unaccepted. lastSyncResults starts empty and lastSyncCompletedAtEpochSeconds starts
 * null.
 */
data class AppState(
    val connections: List<PlatformConnection> = ExternalPlatform.entries.map { PlatformConnection(it, true) },
    val legalTermsAccepted: Boolean = false,
    val automaticLoginEnabled: Boolean = true,
    val keepScreenAwakeDuringSync: Boolean = true,
    val languagePreference: AppLanguagePreference = AppLanguagePreference.System,
    val colorSchemePreference: AppColorSchemePreference = AppColorSchemePreference.Dark,
    val garminStatus: ConnectionStatus = ConnectionStatus(),
    val garminInternationalStatus: ConnectionStatus = ConnectionStatus(),
    val onelapStatus: ConnectionStatus = ConnectionStatus(),
    val corosStatus: ConnectionStatus = ConnectionStatus(),
    val igpsportStatus: ConnectionStatus = ConnectionStatus(),
    val stravaAuthState: StravaAuthState = StravaAuthState(),
    val garminCoordinateTransformMode: GPSCoordinateTransformMode = GPSCoordinateTransformMode.NeverConvert,
    val garminInternationalCoordinateTransformMode: GPSCoordinateTransformMode = GPSCoordinateTransformMode.NeverConvert,
    val onelapCoordinateTransformMode: GPSCoordinateTransformMode = GPSCoordinateTransformMode.NeverConvert,
    val corosCoordinateTransformMode: GPSCoordinateTransformMode = GPSCoordinateTransformMode.NeverConvert,
    val igpsportCoordinateTransformMode: GPSCoordinateTransformMode = GPSCoordinateTransformMode.NeverConvert,
    val onelapDownloadRoute: OnelapDownloadRoute = OnelapDownloadRoute.App,
    val corosPrivacyPolicyAccepted: Boolean = false,
    val lastRange: DateRangeSelection = DateRangeSelection.default(),
    val lastSyncResults: List<SyncResultItem> = emptyList(),
    val lastSyncCompletedAtEpochSeconds: Long? = null
)
