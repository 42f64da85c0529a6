/*
 * Holds an update's latest version and download URL, with an optional release URL.
 */
package com.dorsator.vabridge.core

data class AppUpdateInfo(
    val latestVersion: String,
    val downloadUrl: String,
    val releaseUrl: String? = null,
)
