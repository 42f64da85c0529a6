/*
 * Turns the stored language preference into a concrete language and supplies Chinese or English
 * display strings for the app's enums. resolve is called first, and every other function takes its
 * result and picks a string through text.
 */
package com.dorsator.vabridge.core

import java.util.Locale

object L10n {
    fun resolve(preference: AppLanguagePreference): ResolvedAppLanguage =
        when (preference) {
            AppLanguagePreference.ZhHans -> ResolvedAppLanguage.ZhHans
            AppLanguagePreference.English -> ResolvedAppLanguage.English
            AppLanguagePreference.System ->
                if (Locale.getDefault().toLanguageTag().lowercase().startsWith("zh")) {
                    ResolvedAppLanguage.ZhHans
                } else {
                    ResolvedAppLanguage.English
                }
        }

    /**
     * Returns zh only when the language is ZhHans, and en in every other case.
     */
    fun text(language: ResolvedAppLanguage, zh: String, en: String): String =
        if (language.isChinese) zh else en

    fun languageDisplayName(language: ResolvedAppLanguage, preference: AppLanguagePreference): String =
        when (preference) {
            AppLanguagePreference.System -> text(language, "跟随系统", "Follow System")
            AppLanguagePreference.ZhHans -> text(language, "简体中文", "Simplified Chinese")
            // The English option is labelled "English" in both languages.
            AppLanguagePreference.English -> "English"
        }

    fun colorSchemeDisplayName(language: ResolvedAppLanguage, preference: AppColorSchemePreference): String =
        when (preference) {
            AppColorSchemePreference.Light -> text(language, "浅色", "Light")
            AppColorSchemePreference.Dark -> text(language, "深色", "Dark")
        }

    fun sessionState(language: ResolvedAppLanguage, state: SessionState): String =
        when (state) {
            SessionState.Unknown -> text(language, "未验证", "Unknown")
            SessionState.Verifying -> text(language, "验证中", "Verifying")
            // Shows the same "Connected" label as a connected Strava state.
            SessionState.Available -> text(language, "已连接", "Connected")
            SessionState.Unavailable -> text(language, "不可用", "Unavailable")
        }

    fun stravaState(language: ResolvedAppLanguage, state: StravaConnectionState): String =
        when (state) {
            StravaConnectionState.Disconnected -> text(language, "未连接", "Disconnected")
            StravaConnectionState.Connected -> text(language, "已连接", "Connected")
            StravaConnectionState.ReconnectRequired -> text(language, "需要重新连接", "Reconnect Required")
            StravaConnectionState.Revoked -> text(language, "已撤销", "Revoked")
            StravaConnectionState.Expired -> text(language, "已过期", "Expired")
        }

    fun sourceName(language: ResolvedAppLanguage, source: ActivityFetchSource): String =
        when (source) {
            ActivityFetchSource.All -> text(language, "全部", "All")
            ActivityFetchSource.GarminChina -> ExternalPlatform.GarminChina.displayName(language)
            ActivityFetchSource.GarminInternational -> ExternalPlatform.GarminInternational.displayName(language)
            // Magene goes through activitySourceName so that it gets its Chinese name, while the
            // other platforms use displayName directly.
            ActivityFetchSource.MageneChina -> activitySourceName(language, ExternalPlatform.MageneChina)
            ActivityFetchSource.Coros -> ExternalPlatform.Coros.displayName(language)
            ActivityFetchSource.IGPSPORT -> ExternalPlatform.IGPSPORT.displayName(language)
        }

    fun activitySourceName(language: ResolvedAppLanguage, platform: ExternalPlatform): String =
        when (platform) {
            // In English this falls back to the platform's own displayName.
            ExternalPlatform.MageneChina -> text(language, "迈金", platform.displayName(language))
            else -> platform.displayName(language)
        }
}
