package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportStatus
import com.dorsator.vabridge.data.FitImportTask
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors
import java.util.Locale

/**
 * Review screen for one imported FIT file: file summary, account state, conversion options and
 * status, with the primary action fixed below the list.
 */
@Composable
private fun ColumnScope.FitImportConfirmation(
    task: FitImportTask,
    busy: Boolean,
    language: ResolvedAppLanguage,
    accountName: String,
    connected: Boolean,
    authMessage: String?,
    onConvert: (String, Boolean) -> Unit,
    onPrimary: () -> Unit
) {
    // Any language other than Chinese gets the English string.
    fun text(zh: String, en: String): String = if (language == ResolvedAppLanguage.Chinese) zh else en

    val uriHandler = LocalUriHandler.current
    // weight(1f) gives the list only the space left over, so the action column below stays pinned
    // at the bottom while the cards scroll.
    LazyColumn(
        modifier = Modifier.weight(1f),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { VaBridgeScreenTitle() }
        item {
            VaBridgeCard {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    FitFileIcon()
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(task.fileName, fontWeight = FontWeight.SemiBold)
                        FitSecondary(fitByteCount(task.byteCount))
                    }
                }
                // The row is built only when at least one metric exists; each metric takes weight
                // 1, so a lone metric fills the whole width.
                if (task.summary.distanceMeters != null || task.summary.duration != null) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        task.summary.distanceMeters?.let {
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // locale, e.g. 12345 m shows as "12.35 km".
                            FitMetric(text("距离", "Distance"), String.format(Locale.US, "%.2f km", it / 1000.0), Modifier.weight(1f))
                        }
                        task.summary.duration?.let {
                            FitMetric(text("运动时长", "Duration"), fitDuration(it), Modifier.weight(1f))
                        }
                    }
                }
                // The divider is drawn only when a sport or start-time line follows it.
                if (task.summary.sport != null || task.summary.startTimeEpochMillis != null) {
                    HorizontalDivider(color = VaBridgeColors.cardStroke)
                    task.summary.sport?.let { FitSecondary(fitSport(it, language)) }
                    task.summary.startTimeEpochMillis?.let { FitSecondary(fitDate(it, language)) }
                }
            }
        }
        item {
            VaBridgeCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text("Strava 账号", "Strava account"), style = MaterialTheme.typography.labelMedium, color = Color(0xFF5A6B78))
                    authMessage?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = VaBridgeColors.error)
                    }
                    // A blank account name falls back to "Strava" in the connected text.
                    Text(
                        if (connected) text("已连接：${accountName.ifBlank { "Strava" }}。", "Connected: ${accountName.ifBlank { "Strava" }}.")
                        else text("连接 Strava 后即可上传，不会修改设置中的数值。", "Connect Strava to upload. Settings stay unchanged."),
                        style = MaterialTheme.typography.bodyMedium,
                        color = VaBridgeColors.textSecondary
                    )
                    Text(text("上传会写入 Strava 公开时间线，文件会离开本机。", "Upload writes to your public Strava feed and leaves the device."), style = MaterialTheme.typography.bodySmall, color = VaBridgeColors.error)
                }
            }
        }
        item {
            VaBridgeCard {
                // Keyed on task, so both fields reset to empty and true whenever a different task
                // arrives, and input typed for one file never carries over.
                var metersPerStep by remember(task) { mutableStateOf("") }
                var splitSamples by remember(task) { mutableStateOf(true) }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    ReviewSwitch(
                        title = text("分段上传", "Split samples"),
                        detail = if (splitSamples) {
                            text("大于 15 m 的点拆成段；短间隙保留真实时长。", "Points more than 15 m apart become segments; short intervals use real duration.")
                        } else {
                            text("整段按开始/停止时间上传。", "One activity from start/stop time.")
                        },
                        checked = splitSamples,
                        onCheckedChange = { splitSamples = it }
                    )
                    OutlinedTextField(
                        value = metersPerStep,
                        onValueChange = { metersPerStep = it },
                        singleLine = true,
                        label = { Text(text("步长（米）", "Meters per step")) },
                        shape = RoundedCornerShape(4.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The step length goes out as the raw text, possibly empty; parsing and
                    // validation are left to onConvert. The button is disabled while busy.
                    FitActionButton(text("转换", "Convert"), busy, !busy) { onConvert(metersPerStep, splitSamples) }
                }
            }
        }
        // The status card appears only once the task has left Ready or carries a message; a Ready
        // task with no message shows none.
        if (task.status != FitImportStatus.Ready || task.message != null) {
            item {
                VaBridgeCard {
                    FitStatusBadge(task.status, language)
                    task.message?.let { FitSecondary(it) }
                    task.activityID?.let { activityID ->
                        TextButton(onClick = { uriHandler.openUri("https://www.strava.com/activities/$activityID") }) {
                            Text(text("在 Strava 中查看", "View on Strava"))
                            Spacer(Modifier.width(6.dp))
                            Icon(Icons.Default.OpenInNew, null, Modifier.size(16.dp))
                        }
                    }
                }
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(VaBridgeColors.pageTop)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 主按钮文字随任务的上传状态变化
        val actionText = when {
            // Branch order matters: a finished task offers a new file even when disconnected, and
            // a known uploadID is polled before the Uncertain branch so an upload already accepted
            // is checked rather than resubmitted.
            task.status.finished -> text("重新选择文件上传", "Choose a file to upload again")
            !connected -> text("连接 Strava", "Connect Strava")
            task.uploadID != null -> text("刷新上传状态", "Check upload status")
            task.status == FitImportStatus.Uncertain -> text("重新提交到 Strava", "Resubmit to Strava")
            else -> text("上传到 Strava", "Upload to Strava")
        }
        // While busy the status-driven label is replaced and the button is disabled, so onPrimary
        // cannot fire twice for one action.
        FitActionButton(
            if (busy) text("正在处理…", "Working…") else actionText,
            busy,
            !busy,
            onPrimary
        )
        if (task.status == FitImportStatus.Processing) {
            Text(
                text("文件已提交，正在等待 Strava 处理", "File submitted · Strava is processing your activity"),
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.7f)
            )
        }
    }
}
