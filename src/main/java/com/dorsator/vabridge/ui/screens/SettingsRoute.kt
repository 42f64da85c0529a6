/*
 * Lists the settings destinations as a sealed set, so a when expression over SettingsRoute needs
 * no else branch.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.core.ExternalPlatform

internal sealed interface SettingsRoute {
    data object Root : SettingsRoute
    data object About : SettingsRoute
    data object StravaHelp : SettingsRoute
    data object GarminInternationalWebLogin : SettingsRoute
    data object GarminChinaWebLogin : SettingsRoute
    /**
     * Equality compares the platform, so Account routes for different platforms are unequal.
     */
    data class Account(val platform: ExternalPlatform) : SettingsRoute
}
