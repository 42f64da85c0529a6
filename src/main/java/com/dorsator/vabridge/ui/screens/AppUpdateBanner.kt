/*
 * Renders a full-width orange strip announcing that a newer app version exists, with the version
 * message on the left and a download button on the right. The caller supplies the update info, the
 * resolved language and the click handler. The banner holds no state of its own and only forwards
 * a button tap to onDownload. Both visible strings go through L10n.text, which picks the Chinese
 * or English variant for the given language.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.AppUpdateInfo
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.ui.VaBridgeColors

@Composable
internal fun AppUpdateBanner(
    update: AppUpdateInfo,
    language: ResolvedAppLanguage,
    onDownload: () -> Unit,
) {
    // The orange fill is a fixed color rather than a theme color, and contentColor sets pageTop as
    // the default color for the text and button drawn on it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFFFFA64D),
        contentColor = VaBridgeColors.pageTop,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = L10n.text(
                    language,
                    zh = "发现新版本 ${update.latestVersion}",
                    en = "New version ${update.latestVersion} available",
                ),
                modifier = Modifier.weight(1f),
                color = VaBridgeColors.pageTop,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            TextButton(
                onClick = onDownload,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = VaBridgeColors.pageTop,
                ),
            ) {
                Text(
                    text = L10n.text(language, zh = "下载", en = "Download"),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
