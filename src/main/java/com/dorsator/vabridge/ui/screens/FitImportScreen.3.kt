package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportStatus
import com.dorsator.vabridge.data.FitImportTask
import com.dorsator.vabridge.ui.VaBridgeColors

// Picks the Chinese or English text for the resolved app language.
private fun confirmationText(language: ResolvedAppLanguage, zh: String, en: String): String =
    L10n.text(language, zh, en)

// Strava upload target together with its connection state.
@Composable
private fun ColumnScope.StravaConnectionRow(
    connected: Boolean,
    detail: String?,
    accountName: String?,
    language: ResolvedAppLanguage
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFFFA6121).copy(alpha = 0.10f)
        ) {
            Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Default.CloudUpload,
                    contentDescription = null,
                    tint = Color(0xFFFA6121),
                    modifier = Modifier.size(22.dp)
                )
            }
        }
        // Weight 1 makes the text column take the remaining width, pushing the verified icon to
        // the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            FitSecondary(confirmationText(language, "上传至 STRAVA", "UPLOAD TO STRAVA"))
            Text(
                text = when {
                    // When connected but no account name is known, a generic label is shown
                    // instead of an empty line.
                    connected -> accountName ?: confirmationText(language, "已连接的账户", "Connected account")
                    else -> confirmationText(language, "连接你的 Strava 账户", "Connect your Strava account")
                },
                fontWeight = FontWeight.SemiBold
            )
        }
        if (connected) {
            Icon(
                imageVector = Icons.Default.Verified,
                contentDescription = confirmationText(language, "已连接", "Connected"),
                tint = VaBridgeColors.accent
            )
        }
    }
    // The detail text only appears while disconnected and is skipped when null or blank.
    if (!connected && !detail.isNullOrBlank()) {
        FitSecondary(detail)
    }
}

// Toggle for converting GCJ-02 track coordinates, with an explanation below it.
@Composable
private fun ColumnScope.CoordinateConversionRow(
    task: FitImportTask,
    onToggle: (FitImportTask, Boolean) -> Unit,
    connected: Boolean,
    language: ResolvedAppLanguage
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(
            imageVector = Icons.Default.MyLocation,
            contentDescription = null,
            tint = VaBridgeColors.cardTextPrimary
        )
        Text(
            text = confirmationText(language, "转换坐标系", "Convert coordinates"),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold
        )
        // Keyed on both the callback and the task, so a new lambda is built only when either
        // changes, and the switch always reports the task currently shown rather than one captured
        // earlier.
        val onCheckedChange = remember(onToggle, task) {
            { checked: Boolean -> onToggle(task, checked) }
        }
        // Editable only while not connected, the file has coordinates, and the task is Ready;
        // otherwise it still shows the stored choice but cannot be changed.
        Switch(
            checked = task.convertCoordinates,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag("fitCoordinateToggle"),
            enabled = !connected && task.summary.hasCoordinates && task.status == FitImportStatus.Ready
        )
    }
    // The badge follows the stored flag, not the switch's enabled state, so it stays visible on a
    // locked task that already has conversion on.
    if (task.convertCoordinates) {
        Surface(
            shape = RoundedCornerShape(99.dp),
            color = VaBridgeColors.accent.copy(alpha = 0.10f)
        ) {
            Box(modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp)) {
                Text(
                    text = "GCJ-02",
                    style = MaterialTheme.typography.labelSmall,
                    color = VaBridgeColors.accent,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
    // The hint depends only on whether the file has coordinates, not on the toggle.
    FitSecondary(
        if (task.summary.hasCoordinates) {
            confirmationText(
                language,
                "仅适用于 GCJ-02（火星坐标）轨迹。原本为 WGS-84 的文件请保持关闭，避免轨迹偏移。",
                "Only for tracks using GCJ-02 coordinates. Leave this off for WGS-84 files to avoid shifting the track."
            )
        } else {
            confirmationText(language, "此文件没有轨迹坐标，无需转换。", "This file has no track coordinates to convert.")
        }
    )
}
