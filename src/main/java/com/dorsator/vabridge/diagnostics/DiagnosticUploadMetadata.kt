/*
 * Holds the platform, app build, device, locale, installation ID and Strava athlete name for a
 * diagnostic upload.
 */
package com.dorsator.vabridge.diagnostics

data class DiagnosticUploadMetadata(
    val platform: String,
    val appVersion: String,
    val appBuild: String,
    val osVersion: String,
    val deviceModel: String,
    val locale: String,
    val installationId: String,
    val stravaAthleteName: String
)
