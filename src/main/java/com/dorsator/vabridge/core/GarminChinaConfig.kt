/*
 * Supplies Garmin web settings for the Garmin China platform only and returns null for every other
 * platform, so callers must handle a missing config.
 */
package com.dorsator.vabridge.core

fun ExternalPlatform.garminChinaConfigOrNull(): GarminPlatformConfig? = when (this) {
    // activityIDPrefix reuses the enum's raw key "garminChina", while uploadSourceKey uses a
    // separate "garmin-cn" form.
    ExternalPlatform.GarminChina -> GarminPlatformConfig(
        platform = this,
        ssoBaseUrl = "https://sso.garmin.cn",
        connectBaseUrl = "https://connect.garmin.cn",
        cookieDomain = ".garmin.cn",
        locale = "zh-CN",
        acceptLanguage = "zh-CN,zh;q=0.9,en;q=0.8",
        activityIDPrefix = "garminChina",
        uploadSourceKey = "garmin-cn",
    )
    else -> null
}
