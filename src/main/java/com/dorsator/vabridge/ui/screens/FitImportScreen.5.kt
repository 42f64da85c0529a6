package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportStatus
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

// Label shown inside the status badge.
@Composable
private fun fitStatusBadgeContent(language: ResolvedAppLanguage, zh: String, en: String, color: Color) {
    Text(
        L10n.text(language, zh, en),
        Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = color, style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Only these three states are treated as finished. Uncertain stays unfinished, like Ready,
 * Submitting and Processing.
 */
private val FitImportStatus.finished: Boolean
    get() = this == FitImportStatus.Completed ||
        this == FitImportStatus.Duplicate || this == FitImportStatus.Failed

private fun fitStatusDescription(status: FitImportStatus, language: ResolvedAppLanguage): String = when (status) {
    FitImportStatus.Ready -> L10n.text(language, "确认后上传到 Strava", "Confirm to upload to Strava")
    FitImportStatus.Submitting -> L10n.text(language, "正在提交文件", "Submitting file")
    FitImportStatus.Processing -> L10n.text(language, "等待 Strava 处理", "Waiting for Strava")
    FitImportStatus.Completed -> L10n.text(language, "已上传至 Strava", "Uploaded to Strava")
    FitImportStatus.Duplicate -> L10n.text(
        language,
        "Strava 中已存在此活动",
        "This activity already exists on Strava"
    )
    FitImportStatus.Failed -> L10n.text(language, "上传未成功", "Upload was unsuccessful")
    FitImportStatus.Uncertain -> L10n.text(language, "请先到 Strava 确认上传结果", "Check the upload result on Strava first")
}

private fun fitDuration(seconds: Double): String {
    // Rounds to the nearest whole second and clamps negatives to zero. For example, 3725.4 gives
    // "1:02:05", 59.6 gives "1:00", and -3 gives "0:00".
    val total = seconds.roundToLong().coerceAtLeast(0L)
    return if (total >= 3600) {
        // Locale.US keeps the digits and separators the same whatever the device locale is.
        String.format(Locale.US, "%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60)
    } else {
        String.format(Locale.US, "%d:%02d", total / 60, total % 60)
    }
}

private fun fitByteCount(bytes: Int): String = when {
    // Uses decimal units (1000, not 1024). For example, 1_500_000 gives "1.5 MB" and 999 gives
    // "999 B".
    bytes >= 1_000_000 -> String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)
    bytes >= 1_000 -> String.format(Locale.US, "%.1f KB", bytes / 1_000.0)
    else -> "$bytes B"
}

/**
 * The locale comes from the app language, not the device default, so the date matches the rest of
 * the text.
 */
private fun fitDate(millis: Long, language: ResolvedAppLanguage): String = DateFormat.getDateTimeInstance(
    DateFormat.MEDIUM,
    DateFormat.SHORT,
    if (language.isChinese) Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH,
).format(Date(millis))

/**
 * Any code not listed falls back to showing the raw number.
 */
private fun fitSport(sport: Int, language: ResolvedAppLanguage): String = when (sport) {
    1 -> L10n.text(language, "跑步", "Running")
    2 -> L10n.text(language, "骑行", "Cycling")
    5 -> L10n.text(language, "游泳", "Swimming")
    11 -> L10n.text(language, "步行", "Walking")
    17 -> L10n.text(language, "徒步", "Hiking")
    else -> L10n.text(language, "运动类型 $sport", "Sport $sport")
}
