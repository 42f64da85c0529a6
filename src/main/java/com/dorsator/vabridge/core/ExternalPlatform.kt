/*
 * Lists the external services the app connects to, each with a raw string key, and gives each one
 * a localized display name and a one-line description. The Chinese or English text is chosen from
 * the resolved language's isChinese flag. Strava is the only entry whose display name is the same
 * in both languages, and its description presents it as the sync destination.
 */
package com.dorsator.vabridge.core

/**
 * raw is a lower-camel string key that does not always follow the constant's casing; for example,
 * IGPSPORT maps to "igpsport".
 */
enum class ExternalPlatform(val raw: String) {
    GarminChina("garminChina"),
    GarminInternational("garminInternational"),
    MageneChina("mageneChina"),
    Coros("coros"),
    IGPSPORT("igpsport"),
    Strava("strava"),
    ;

    /**
     * The when is exhaustive with no else branch, so any new constant fails to compile until it
     * gets a name here.
     */
    fun displayName(language: ResolvedAppLanguage): String = when (this) {
        GarminChina -> if (language.isChinese) "佳明中国" else "Garmin CN"
        GarminInternational -> if (language.isChinese) "佳明国际" else "Garmin International"
        MageneChina -> if (language.isChinese) "迈金中国" else "Magene CN"
        Coros -> if (language.isChinese) "高驰" else "Coros"
        IGPSPORT -> if (language.isChinese) "迹驰" else "iGPSPORT"
        Strava -> "Strava"
    }

    /**
     * Like displayName, this has no fallback branch, so every platform needs both a Chinese and an
     * English sentence.
     */
    fun description(language: ResolvedAppLanguage): String = when (this) {
        GarminChina -> if (language.isChinese) {
            "读取佳明中国活动，并准备上传到 Strava。"
        } else {
            "Fetch Garmin China activities and prepare uploads for Strava."
        }
        GarminInternational -> if (language.isChinese) {
            "读取佳明国际活动，并准备上传到 Strava。"
        } else {
            "Fetch Garmin International activities and prepare uploads for Strava."
        }
        MageneChina -> if (language.isChinese) {
            "读取迈金中国活动，并准备 FIT 文件。"
        } else {
            "Fetch Magene China activities and prepare FIT files."
        }
        Coros -> if (language.isChinese) {
            "读取高驰中国活动并同步。"
        } else {
            "Fetch and sync Coros China activities."
        }
        IGPSPORT -> if (language.isChinese) {
            "读取迹驰活动并同步。"
        } else {
            "Fetch and sync iGPSPORT activities."
        }
        Strava -> if (language.isChinese) {
            "作为同步目的地，通过官方 OAuth 授权接收上传活动。"
        } else {
            "Connect Strava as the sync destination through official OAuth."
        }
    }
}
