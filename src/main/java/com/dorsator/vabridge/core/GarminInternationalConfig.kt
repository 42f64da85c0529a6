/*
 * Holds the Garmin International settings as one fixed top-level value, so, unlike Garmin China,
 * no nullable lookup is needed.
 */
package com.dorsator.vabridge.core

val GarminInternationalConfig = GarminPlatformConfig(
    platform = ExternalPlatform.GarminInternational,
    ssoBaseUrl = "https://sso.garmin.com",
    connectBaseUrl = "https://connect.garmin.com",
    cookieDomain = ".garmin.com",
    locale = "en-US",
    acceptLanguage = "en-US,en;q=0.9",
    activityIDPrefix = "garminInternational",
    uploadSourceKey = "garmin-com",
)
