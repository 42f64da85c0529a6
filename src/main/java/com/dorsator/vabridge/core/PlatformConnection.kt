package com.dorsator.vabridge.core

/**
 * Pairs an external platform with an enabled flag, which defaults to true.
 */
data class PlatformConnection(
    val platform: ExternalPlatform,
    val isEnabled: Boolean = true,
)
