/*
 * Shows a full-screen, scrollable terms gate before the app is used, with a title, a short prompt
 * and a card of privacy and sync notes. Every text is chosen through L10n.text from a Chinese and
 * an English variant for the given language. Tapping the primary button calls onAccept, and what
 * acceptance leads to is left to the caller.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.ui.PrimaryButton
import com.dorsator.vabridge.ui.SecondaryButton
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors
import com.dorsator.vabridge.ui.pageBackground

@Composable
fun LegalTermsGateScreen(
    language: ResolvedAppLanguage,
    onAccept: () -> Unit,
) {
    // verticalScroll comes before padding, so the 20 dp inset scrolls with the content, and
    // spacedBy puts 18 dp between every pair of children, including after the top spacer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .pageBackground()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The title lands at 20 + 16 + 18 = 54 dp from the top of the scrolled content.
        Spacer(Modifier.height(16.dp))
        Text(
            text = L10n.text(language, "开始使用哇桥", "Start using VaBridge"),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge,
        )
        Text(
            text = L10n.text(
                language,
                "请先阅读并确认本地处理、第三方账号授权与活动同步说明。",
                "Please review device-local processing, third-party authorization, and activity sync terms first.",
            ),
            color = Color.White.copy(alpha = 0.88f),
        )
        VaBridgeCard {
            Text(
                text = L10n.text(language, "隐私与同步说明", "Privacy and sync notice"),
                color = VaBridgeColors.cardTextPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            // The bullets are one string with newline breaks, so they render as a single Text and
            // must be edited together in both languages.
            Text(
                text = L10n.text(
                    language,
                    "• Garmin、迈金、高驰、迹驰凭据仅保存在本机安全存储。\n• Strava 使用官方 OAuth 页面授权。\n• 活动读取、重复检测和上传准备以设备本地处理为主。\n• 使用第三方服务时需遵守对应平台条款。",
                    "• Garmin, Magene, Coros, and iGPSPORT credentials stay in local secure storage.\n• Strava uses the official OAuth page.\n• Activity reads, duplicate detection, and upload preparation are primarily device-local.\n• Third-party service terms still apply.",
                ),
                color = VaBridgeColors.cardTextSecondary,
            )
        }
        // onAccept is passed straight through, and this screen keeps no accepted state of its own.
        PrimaryButton(
            text = L10n.text(language, "同意并继续", "Agree and Continue"),
            onClick = onAccept,
        )
        SecondaryButton(
            text = L10n.text(language, "暂不使用", "Not Now"),
            onClick = {},
        )
    }
}
