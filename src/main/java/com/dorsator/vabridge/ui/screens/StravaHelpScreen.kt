/*
 * Shows the Strava connection help page. It has a back title row, then one card per step from
 * stravaOAuthHelpSteps, each with a bold numbered title over secondary text. Every string is
 * picked through L10n.text for the passed language, so the whole page follows it.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors

@Composable
internal fun StravaHelpScreen(
    language: ResolvedAppLanguage,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    SettingsPage(modifier = modifier) {
        SettingsSubTitle(language, L10n.text(language, "Strava 连接帮助", "Strava Connection Help"), onBack)
        // The numbering is 1-based and comes from list position. The first step reads "1. Open the
        // Strava account", and reordering the list renumbers the cards.
        stravaOAuthHelpSteps(language).forEachIndexed { index, step ->
            VaBridgeCard {
                Text(
                    text = "${index + 1}. ${step.title}",
                    color = VaBridgeColors.cardTextPrimary,
                    fontWeight = FontWeight.SemiBold
                )
                Text(text = step.text, color = VaBridgeColors.cardTextSecondary)
            }
        }
    }
}

/**
 * The list holds four steps and is rebuilt on each call. Each title and text passes a Chinese and
 * an English variant to L10n.text together with the language.
 */
private fun stravaOAuthHelpSteps(language: ResolvedAppLanguage): List<StravaOAuthHelpStep> = listOf(
    StravaOAuthHelpStep(
        L10n.text(language, "打开 Strava 账户", "Open the Strava account"),
        L10n.text(language, "在“设置 → Strava”里点“连接 Strava”，浏览器会打开 Strava 官方授权页面。", "In Settings → Strava, tap Connect Strava. The official Strava authorization page opens in the browser.")
    ),
    StravaOAuthHelpStep(
        L10n.text(language, "登录并授权", "Sign in and authorize"),
        L10n.text(language, "登录 Strava，保留“上传活动”等权限后点“授权”。哇桥只通过官方 OAuth 接入，不会看到你的 Strava 密码。", "Sign in to Strava, keep permissions such as uploading activities checked, and tap Authorize. VaBridge connects only through the official OAuth and never sees your Strava password.")
    ),
    StravaOAuthHelpStep(
        L10n.text(language, "回到哇桥", "Return to VaBridge"),
        L10n.text(language, "授权后浏览器会跳回哇桥，Strava 状态变为“已连接”并显示运动员名称。", "After authorizing, the browser returns to VaBridge; Strava shows Connected with your athlete name.")
    ),
    StravaOAuthHelpStep(
        L10n.text(language, "没有跳回时", "If it does not return"),
        L10n.text(language, "请用系统浏览器重新点“连接 Strava”；仍不行时先“断开 Strava”再连接一次。", "Tap Connect Strava again and open it in the system browser; if it still fails, disconnect Strava and connect once more.")
    ),
)
