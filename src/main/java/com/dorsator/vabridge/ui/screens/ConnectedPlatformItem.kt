/*
 * Pairs an external platform with the name and account line shown for it.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.ExternalPlatform

internal data class ConnectedPlatformItem(
    val platform: ExternalPlatform,
    val name: String,
    val accountLine: String,
)
