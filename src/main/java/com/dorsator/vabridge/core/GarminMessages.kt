/*
 * Holds Chinese and English forms of two Garmin status messages and maps either form to the text
 * for the requested language. This lets a message stored in one language be shown in the other.
 */
package com.dorsator.vabridge.core

object GarminMessages {
    const val LoginExpiredZh = "Garmin 登录已失效，请到“设置 > 佳明中国”重新登录。"
    const val LoginExpiredEn = "Garmin login has expired. Go to Settings > Garmin China and sign in again."
    const val AutoRestoreOffZh = "自动恢复已关闭，请到“设置”里重新打开，或到“账户设置”里手动登录 Garmin。"
    const val AutoRestoreOffEn = "Automatic restore is turned off. Please enable it again in Settings or sign in to Garmin manually in Account Settings."

    fun localized(message: String, language: ResolvedAppLanguage): String =
        when (message.trim()) {
            LoginExpiredZh, LoginExpiredEn -> L10n.text(language, LoginExpiredZh, LoginExpiredEn)
            AutoRestoreOffZh, AutoRestoreOffEn -> L10n.text(language, AutoRestoreOffZh, AutoRestoreOffEn)
            else -> message
        }
}
