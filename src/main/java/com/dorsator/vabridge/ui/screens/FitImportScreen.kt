/*
 * Renders the FIT import flow in Compose: a history list of imported tasks and, once a task is
 * selected, a confirmation page for uploading it to Strava. FitImportScreen finds the selected
 * task by id and shows either FitImportHistory or FitImportConfirmation. The back gesture first
 * clears the selection and only then closes the screen. The confirmation page's primary button
 * goes through handleTaskClick, which picks a new file, asks to connect, raises the resubmit
 * dialog through the showUploadDialog flag, or calls the upload callback. Both pages share small
 * helpers that format statuses, durations, byte counts, dates and sport names, and every visible
 * string is chosen between a Chinese and an English variant by the resolved app language.
 */
package com.dorsator.vabridge.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportStatus
import com.dorsator.vabridge.data.FitImportTask
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors
import com.dorsator.vabridge.ui.pageBackground
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

/**
 * These two extensions let the click handler and the dialog buttons read and write one shared
 * MutableState flag. Writing it makes Compose recompose whatever read it, which is how the
 * resubmit dialog appears and disappears.
 */
private fun androidx.compose.runtime.MutableState<Boolean>.readConfirm(): Boolean = value
private fun androidx.compose.runtime.MutableState<Boolean>.writeConfirm(new: Boolean) { value = new }

/**
 * This is a plain function, not a composable, so it can only call callbacks or set the passed
 * flag. On the direct upload path it passes false as the Boolean. ResubmitButton passes true
 * instead, after the user confirms in the dialog.
 */
private fun handleTaskClick(
    task: FitImportTask,
    onChooseFile: () -> Unit,
    connected: Boolean,
    onConnect: () -> Unit,
    onResubmitTask: (String, Boolean) -> Unit,
    confirmResubmit: androidx.compose.runtime.MutableState<Boolean>
) {
    // Order matters. A finished task always goes to onChooseFile, even when not connected. The
    // connected check runs before the status check, so an Uncertain task reaches the prompt only
    // when connected.
    when {
        task.status.finished -> onChooseFile()
        !connected -> onConnect()
        // Setting the flag uploads nothing by itself. The AlertDialog at the end of
        // FitImportScreen opens when it reads true, and its buttons set it back to false.
        task.status == FitImportStatus.Uncertain -> confirmResubmit.writeConfirm(true)
        else -> onResubmitTask(task.id, false)
    }
}

/**
 * Title of the resubmit dialog.
 */
@Composable
private fun ResubmitQuestion(language: ResolvedAppLanguage) {
    Text(fitImportScreenText(language, "重新提交到 Strava？", "Resubmit to Strava?"))
}

/**
 * Body of the resubmit dialog. It tells the user that the earlier upload's outcome is not known
 * and that Strava decides whether a resubmission is a duplicate.
 */
@Composable
private fun UnknownResultNotice(language: ResolvedAppLanguage) {
    Text(
        fitImportScreenText(
            language,
            "上次上传结果尚未确认。请先检查 Strava；重新提交后是否重复将由 Strava 判断。",
            "The previous upload result is unknown. Check Strava first; Strava will determine whether a resubmission is a duplicate."
        )
    )
}

/**
 * Confirm button of the resubmit dialog. It first clears the shared flag so the dialog leaves on
 * the next recomposition, then sends the task id with true to the upload callback.
 */
@Composable
private fun ResubmitButton(
    confirmState: androidx.compose.runtime.MutableState<Boolean>,
    onResubmitTask: (String, Boolean) -> Unit,
    task: FitImportTask,
    language: ResolvedAppLanguage
) {
    TextButton(
        onClick = {
            confirmState.writeConfirm(false)
            onResubmitTask(task.id, true)
        }
    ) { Text(fitImportScreenText(language, "重新提交", "Resubmit")) }
}

/**
 * Cancel only clears the flag. No callback runs, so the task keeps its Uncertain status and the
 * primary button can raise the dialog again.
 */
@Composable
private fun CancelButton(
    confirmState: androidx.compose.runtime.MutableState<Boolean>,
    language: ResolvedAppLanguage
) {
    TextButton(onClick = { confirmState.writeConfirm(false) }) {
        Text(fitImportScreenText(language, "取消", "Cancel"))
    }
}

/**
 * Localized "Import FIT" label.
 */
@Composable
private fun ImportLabel(language: ResolvedAppLanguage) {
    Text(fitImportScreenText(language, "导入 FIT", "Import FIT"))
}

/**
 * Shows the message exactly as given, without choosing a language.
 */
@Composable
private fun FitImportMessage(message: String) {
    Text(message)
}

/**
 * Dismiss button with a localized OK label. It calls onDismiss directly.
 */
@Composable
private fun OkButton(onDismiss: () -> Unit, language: ResolvedAppLanguage) {
    TextButton(onClick = onDismiss) {
        Text(fitImportScreenText(language, "知道了", "OK"))
    }
}

/**
 * History page as a scrolling list. The items come from fitImportHistoryItems, which takes this
 * LazyListScope as an ordinary argument instead of as a receiver.
 */
@Composable
private fun FitImportHistory(
    tasks: List<FitImportTask>,
    busy: Boolean,
    language: ResolvedAppLanguage,
    onChooseFile: () -> Unit,
    onSelectTask: (String) -> Unit,
    onDelete: (String) -> Unit
) {
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Passing this hands the LazyColumn's scope to the builder, so every item it adds belongs
        // to this list.
        fitImportHistoryItems(this, tasks, busy, language, onChooseFile, onSelectTask, onDelete)
    }
}

/**
 * Returns L10n.text's choice between the zh and en strings for the language. It is internal so
 * other files of the module can use the same lookup.
 */
internal fun fitImportHistoryText(language: ResolvedAppLanguage, zh: String, en: String): String =
    L10n.text(language, zh, en)

/**
 * Delegates to fitImportHistoryText, so the screen and the history list pick strings the same way.
 */
private fun fitImportScreenText(language: ResolvedAppLanguage, zh: String, en: String): String =
    fitImportHistoryText(language, zh, en)

// Content of the history card: file icon with title and hint, then the picker button.
@Composable
private fun ColumnScope.FitImportHistoryContent(
    busy: Boolean,
    onOpenFitPicker: () -> Unit,
    appLanguage: ResolvedAppLanguage,
) {
    // The text column takes weight 1f, so long titles and hints wrap inside the remaining width
    // instead of pushing the icon out.
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FitFileIcon()
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.weight(1f)) {
            Text(fitImportHistoryText(appLanguage, "从文件上传到 Strava", "Upload a file to Strava"), fontWeight = FontWeight.SemiBold)
            FitSecondary(fitImportHistoryText(appLanguage, "也可以把 FIT 文件选择用哇桥打开", "You can also choose to open FIT files with VaBridge."))
        }
    }
    // The third argument (enabled) is true only while busy is false.
    FitActionButton(
        fitImportHistoryText(appLanguage, "选择 FIT 文件", "Choose FIT File"),
        false,
        !busy,
        onOpenFitPicker,
    )
}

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
        // Tinted square behind the upload icon. The fill and the icon use the same colour, with
        // the fill at 10% alpha.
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
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            FitSecondary(confirmationText(language, "上传至 STRAVA", "UPLOAD TO STRAVA"))
            Text(
                text = when {
                    // When connected but accountName is null, a generic localized "Connected
                    // account" label is shown instead of a name.
                    connected -> accountName ?: confirmationText(language, "已连接的账户", "Connected account")
                    else -> confirmationText(language, "连接你的 Strava 账户", "Connect your Strava account")
                },
                fontWeight = FontWeight.SemiBold
            )
        }
        // The verified icon appears only when connected. It carries a content description for
        // accessibility; the upload icon above has none.
        if (connected) {
            Icon(
                imageVector = Icons.Default.Verified,
                contentDescription = confirmationText(language, "已连接", "Connected"),
                tint = VaBridgeColors.accent
            )
        }
    }
    // The detail line shows only while disconnected and only when it has visible text. A null,
    // empty or whitespace-only detail is skipped.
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
        // Keyed on onToggle and task, remember rebuilds the lambda only when either changes, so
        // Switch gets the same callback instance otherwise. The callback passes the whole task
        // back, not just its id.
        val onCheckedChange = remember(onToggle, task) {
            { checked: Boolean -> onToggle(task, checked) }
        }
        // The switch can be toggled only when all three conditions hold: not connected, the
        // summary has coordinates, and the status is Ready. For example, a Ready task with
        // coordinates shows a disabled switch at its current value while connected.
        Switch(
            checked = task.convertCoordinates,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag("fitCoordinateToggle"),
            enabled = !connected && task.summary.hasCoordinates && task.status == FitImportStatus.Ready
        )
    }
    // The GCJ-02 chip shows only while conversion is on, whether or not the switch is currently
    // enabled.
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

// One entry of the FIT import history: the file name, the distance, the summary line, the duration and the status.
@Composable
internal fun FitHistoryRow(task: FitImportTask, language: ResolvedAppLanguage) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The file name takes the free width on one line and is cut with an ellipsis, so the
        // distance on the right stays visible.
        Text(task.fileName, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Meters become kilometres with two decimals under Locale.US, so the decimal mark is
        // always a period. For example, 5230 m reads "5.23 km". The distance text is left out when
        // it is null.
        task.summary.distanceMeters?.let { Text(String.format(Locale.US, "%.2f km", it / 1000.0), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // listOfNotNull drops a missing date or sport, and the "FIT file" label is always present.
        // For example, a task with a sport of 2 and no start time reads "Cycling · FIT file".
        Text(
            listOfNotNull(task.summary.startTimeEpochMillis?.let { fitDate(it, language) }, task.summary.sport?.let { fitSport(it, language) }, L10n.text(language, "FIT 文件", "FIT file")).joinToString(" · "),
            Modifier.weight(1f),
            color = VaBridgeColors.cardTextSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
        // The duration appears only when the summary has one. fitDuration formats it.
        task.summary.duration?.let { FitSecondary(fitDuration(it)) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A task message takes priority over the generic status description and is cut after two
        // lines. The badge on the right still shows the status either way.
        Text(task.message ?: fitStatusDescription(task.status, language), Modifier.weight(1f), color = VaBridgeColors.cardTextSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        FitStatusBadge(task.status, language)
    }
}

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
 * Completed, Duplicate and Failed count as finished. Ready, Submitting, Processing and Uncertain
 * do not. This decides handleTaskClick's first branch, the first branch of the confirmation page's
 * action label, and the completed count in the history summary.
 */
private val FitImportStatus.finished: Boolean
    get() = this == FitImportStatus.Completed ||
        this == FitImportStatus.Duplicate || this == FitImportStatus.Failed

/**
 * This when has no else, so it must cover every status. A new status will not compile until it
 * gets a description here, as it must in FitStatusBadge.
 */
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

/**
 * Seconds are rounded to whole seconds and negatives are clamped to zero. Under an hour the
 * minutes are not padded. For example, 3725.6 becomes 3726, which reads "1:02:06"; 605 reads
 * "10:05"; and -5 reads "0:00".
 */
private fun fitDuration(seconds: Double): String {
    val total = seconds.roundToLong().coerceAtLeast(0L)
    return if (total >= 3600) {
        String.format(Locale.US, "%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60)
    } else {
        String.format(Locale.US, "%d:%02d", total / 60, total % 60)
    }
}

/**
 * Uses decimal thresholds of 1000, not 1024, with one decimal place. For example, 1_536_000 reads
 * "1.5 MB", 2048 reads "2.0 KB" and 999 reads "999 B".
 */
private fun fitByteCount(bytes: Int): String = when {
    bytes >= 1_000_000 -> String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)
    bytes >= 1_000 -> String.format(Locale.US, "%.1f KB", bytes / 1_000.0)
    else -> "$bytes B"
}

/**
 * A new formatter is built on every call, with a medium date and a short time. The locale comes
 * from the app language, not the device, while the time zone is the JVM default.
 */
private fun fitDate(millis: Long, language: ResolvedAppLanguage): String = DateFormat.getDateTimeInstance(
    DateFormat.MEDIUM,
    DateFormat.SHORT,
    if (language.isChinese) Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH,
).format(Date(millis))

/**
 * Only the numeric codes listed get a name. Any other value is shown with its number, for example
 * "Sport 4".
 */
private fun fitSport(sport: Int, language: ResolvedAppLanguage): String = when (sport) {
    1 -> L10n.text(language, "跑步", "Running")
    2 -> L10n.text(language, "骑行", "Cycling")
    5 -> L10n.text(language, "游泳", "Swimming")
    11 -> L10n.text(language, "步行", "Walking")
    17 -> L10n.text(language, "徒步", "Hiking")
    else -> L10n.text(language, "运动类型 $sport", "Sport $sport")
}

@Composable
fun FitImportScreen(
    tasks: List<FitImportTask>,
    busy: Boolean,
    language: ResolvedAppLanguage,
    accountName: String?,
    connected: Boolean,
    selectedTaskID: String?,
    error: String?,
    onSelectTask: (String?) -> Unit,
    onChooseFile: () -> Unit,
    onUpload: (String, Boolean) -> Unit,
    onConvert: (String, Boolean) -> Unit,
    onDelete: (String) -> Unit,
    onConnect: () -> Unit,
    onDismissError: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    authMessage: String? = null,
) {
    // The selection is resolved by id on each recomposition. If the selected id is no longer in
    // tasks, for example after a delete, selectedTask becomes null and the history page shows.
    val selectedTask = tasks.firstOrNull { it.id == selectedTaskID }
    // Keyed on the selected task's id, so the resubmit flag starts again as false whenever another
    // task is selected or the selection is cleared.
    val showUploadDialog = remember(selectedTask?.id) { mutableStateOf(false) }
    // The first back press returns from the confirmation page to the history. Only a back press on
    // the history page calls onClose.
    BackHandler(onBack = { if (selectedTask != null) onSelectTask(null) else onClose() })

    Column(
        modifier
            .fillMaxSize()
            .pageBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the confirmation page gets a back arrow and a title. On the history page a
            // weighted spacer keeps Done pushed to the right.
            if (selectedTask != null) {
                IconButton(onClick = { onSelectTask(null) }) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        fitImportScreenText(language, "返回导入记录", "Back to import history"),
                        tint = Color.White,
                    )
                }
                Text(
                    fitImportScreenText(language, "确认上传", "Confirm Upload"),
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFE0E0E0),
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            // Done closes the whole screen from either page, without clearing the selection first.
            TextButton(onClose) { Text(fitImportScreenText(language, "完成", "Done"), color = Color.White) }
        }

        if (selectedTask == null) {
            FitImportHistory(
                tasks,
                busy,
                language,
                onChooseFile,
                onSelectTask,
                onDelete,
            )
        } else {
            // A null accountName becomes an empty string here. The confirmation page then falls
            // back to the name Strava through ifBlank.
            FitImportConfirmation(
                selectedTask,
                busy,
                language,
                accountName.orEmpty(),
                connected,
                authMessage,
                onConvert,
                // A finished task offers a new file, then connect first when not connected; an
                // Uncertain upload asks before resubmitting.
                { handleTaskClick(selectedTask, onChooseFile, connected, onConnect, onUpload, showUploadDialog) },
            )
        }
    }

    // The dialog needs both the flag and a selected task. Tapping outside the dialog clears the
    // flag the same way Cancel does.
    if (showUploadDialog.readConfirm() && selectedTask != null) {
        AlertDialog(
            onDismissRequest = { showUploadDialog.writeConfirm(false) },
            title = { ResubmitQuestion(language) },
            text = { UnknownResultNotice(language) },
            confirmButton = { ResubmitButton(showUploadDialog, onUpload, selectedTask, language) },
            dismissButton = { CancelButton(showUploadDialog, language) },
        )
    }

    // The error dialog does not depend on which page is showing. Both the outside tap and Close
    // only call onDismissError, so the dialog stays until the caller sets error to null.
    if (error != null) {
        AlertDialog(
            onDismissRequest = onDismissError,
            confirmButton = { TextButton(onDismissError) { Text(fitImportScreenText(language, "关闭", "Close")) } },
            title = { Text(fitImportScreenText(language, "连接或上传失败", "Connection or upload failed")) },
            text = { Text(error) },
        )
    }
}

// Items of the import history list: title, import card, records header, summary,
// empty state, one row per task and, while busy, a trailing footer item.
private fun fitImportHistoryItems(
    lazyListScope: LazyListScope,
    tasks: List<FitImportTask>,
    busy: Boolean,
    language: ResolvedAppLanguage,
    onImport: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Large page title, in the same colour as the confirmation page's header.
    lazyListScope.item {
        Text(
            text = fitImportHistoryText(language, "导入 FIT", "Import FIT"),
            color = Color(0xFFE0E0E0),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge,
        )
    }
    // Card with the file picker. While busy its button is disabled.
    lazyListScope.item {
        VaBridgeCard {
            FitImportHistoryContent(busy, onImport, language)
        }
    }
    // Header row with the section title on the left and a swipe hint on the right.
    lazyListScope.item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = fitImportHistoryText(language, "导入记录", "Import History"),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = fitImportHistoryText(language, "左滑删除记录", "Swipe left to delete"),
                color = Color(0xFFB3B3B3),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    lazyListScope.item {
        // Finished statuses are counted, and that includes Failed. For example, tasks with
        // Completed, Failed and Processing read "Completed 2 / Total 3".
        val completeCount = tasks.count { it.status.finished }
        Text(
            text = fitImportHistoryText(language, "已完成 $completeCount / 总数 ${tasks.size}", "Completed $completeCount / Total ${tasks.size}"),
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The empty card appears only when there are no tasks. The header and the "0 / 0" summary
    // above it are still shown.
    if (tasks.isEmpty()) {
        lazyListScope.item {
            VaBridgeCard {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Inbox,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = VaBridgeColors.cardTextSecondary,
                    )
                    Text(
                        text = fitImportHistoryText(language, "还没有导入记录", "No imports yet"),
                        fontWeight = FontWeight.SemiBold,
                    )
                    FitSecondary(
                        fitImportHistoryText(
                            language,
                            "也可以从其他 App 选择用哇桥打开 FIT 文件。",
                            "You can also open FIT files with VaBridge from other apps.",
                        ),
                    )
                }
            }
        }
    }
    // Adds one lazy item per index, with key and content type taken from helpers built over the
    // task list. The key lambda casts each item to FitImportTask and uses its id, so ids must be
    // unique in the list, because LazyColumn rejects duplicate keys.
    lazyListScope.items(
        tasks.size,
        key = FitImportItemKey({ (it as FitImportTask).id }, tasks),
        contentType = FitImportItemContentType(FitImportNullContentType, tasks),
    ) { index ->
        FitImportHistoryItemContent(
            items = tasks,
            index = index,
            busy = busy,
            onDelete = onDelete,
            language = language,
            onSelectTask = onOpenDetail,
        )
    }
    // The spinner footer is added as the last item only while busy.
    if (busy) {
        lazyListScope.item {
            FitImportHistoryFooter()
        }
    }
}

/**
 * Confirmation page for one task. A scrolling list of cards takes the remaining height through
 * weight(1f), and a fixed bottom bar holds the primary action, so the action stays visible while
 * the list scrolls.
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
    // This local helper picks zh only for ResolvedAppLanguage.ZhHans; every other language gets
    // en.
    fun text(zh: String, en: String): String = if (language == ResolvedAppLanguage.ZhHans) zh else en

    // A CompositionLocal can only be read during composition, so the handler is captured here for
    // the click lambda further down.
    val uriHandler = LocalUriHandler.current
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
                // The metrics row appears when either value exists. Each metric has weight 1f, so
                // a single metric takes the full row width.
                if (task.summary.distanceMeters != null || task.summary.duration != null) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        task.summary.distanceMeters?.let {
                            FitMetric(text("距离", "Distance"), String.format(Locale.US, "%.2f km", it / 1000.0), Modifier.weight(1f))
                        }
                        task.summary.duration?.let {
                            FitMetric(text("运动时长", "Duration"), fitDuration(it), Modifier.weight(1f))
                        }
                    }
                }
                // The divider and the sport and date lines appear only when at least one of the
                // two is known.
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
                    // The auth message, when present, shows in the danger colour above the
                    // connection line.
                    authMessage?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = VaBridgeColors.danger)
                    }
                    // A blank account name falls back to the name Strava, so the connected line
                    // never ends in an empty name.
                    Text(
                        if (connected) text("已连接：${accountName.ifBlank { "Strava" }}。", "Connected: ${accountName.ifBlank { "Strava" }}.")
                        else text("连接 Strava 后即可上传，不会修改设置中的数值。", "Connect Strava to upload. Settings stay unchanged."),
                        style = MaterialTheme.typography.bodyMedium,
                        color = VaBridgeColors.cardTextSecondary
                    )
                    // This warning shows whatever the connection or task status.
                    Text(text("上传会写入 Strava 公开时间线，文件会离开本机。", "Upload writes to your public Strava feed and leaves the device."), style = MaterialTheme.typography.bodySmall, color = VaBridgeColors.danger)
                }
            }
        }
        item {
            VaBridgeCard {
                // remember(task) resets both fields to their defaults whenever the task argument
                // is not equal to the previous one.
                var metersPerStep by remember(task) { mutableStateOf("") }
                var splitSamples by remember(task) { mutableStateOf(true) }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The switch's detail text follows its current value, and the value itself
                    // lives in splitSamples above.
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
                    // The task id goes out with the switch's choice. The button is disabled while busy.
                    FitActionButton(text("转换", "Convert"), busy, !busy) { onConvert(task.id, splitSamples) }
                }
            }
        }
        // The status card is hidden only for a Ready task with no message, which is the state of a
        // newly imported file.
        if (task.status != FitImportStatus.Ready || task.message != null) {
            item {
                VaBridgeCard {
                    FitStatusBadge(task.status, language)
                    task.message?.let { FitSecondary(it) }
                    // The link appears only when an activity id exists. It opens that activity's
                    // Strava page through the platform URI handler.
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
    // The bottom bar sits outside the LazyColumn, and its background paints over the page so list
    // content does not show through.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(VaBridgeColors.pageTop)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 主按钮文字随任务的上传状态变化
        val actionText = when {
            // The order of branches decides the label. For example, a connected Processing task
            // with an uploadID reads "Check upload status", while a Failed task reads "Choose a
            // file to upload again" even when disconnected. Every label runs the same onPrimary on
            // click.
            task.status.finished -> text("重新选择文件上传", "Choose a file to upload again")
            !connected -> text("连接 Strava", "Connect Strava")
            task.uploadID != null -> text("刷新上传状态", "Check upload status")
            task.status == FitImportStatus.Uncertain -> text("重新提交到 Strava", "Resubmit to Strava")
            else -> text("上传到 Strava", "Upload to Strava")
        }
        // While busy the label changes to a working text and the button shows a spinner and is
        // disabled.
        FitActionButton(
            if (busy) text("正在处理…", "Working…") else actionText,
            busy,
            !busy,
            onPrimary
        )
        // The processing note appears under the button only for Processing tasks.
        if (task.status == FitImportStatus.Processing) {
            Text(
                text("文件已提交，正在等待 Strava 处理", "File submitted · Strava is processing your activity"),
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.7f)
            )
        }
    }
}

/**
 * busy only adds the spinner and enabled only controls clicks, so callers set them separately. The
 * Convert button, for example, passes busy for the first and !busy for the second.
 */
@Composable
private fun FitActionButton(
    text: String,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .testTag("fitPrimaryAction"),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = VaBridgeColors.accent,
            contentColor = Color.White,
        ),
    ) {
        // The spinner sits before the label, with a fixed gap between them.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Fixed "FIT" badge used on both the history card and the confirmation card.
 */
@Composable
private fun FitFileIcon() {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = VaBridgeColors.accent.copy(alpha = 0.12f),
    ) {
        Text(
            text = "FIT",
            modifier = Modifier.padding(13.dp),
            color = VaBridgeColors.accent,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Secondary text style shared by hints, labels and summary lines on this screen.
 */
@Composable
private fun FitSecondary(text: String) {
    Text(
        text = text,
        color = VaBridgeColors.cardTextSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Small label above a bold value. The caller's modifier carries the weight that shares the row.
 */
@Composable
private fun FitMetric(label: String, value: String, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FitSecondary(label)
        Text(
            text = value,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

@Composable
private fun FitStatusBadge(status: FitImportStatus, language: ResolvedAppLanguage) {
    // Short badge labels for each status. Like fitStatusDescription, this when must cover every
    // status.
    val (zh, en) = when (status) {
        FitImportStatus.Ready -> "待上传" to "Ready"
        FitImportStatus.Submitting -> "上传中" to "Uploading"
        FitImportStatus.Processing -> "处理中" to "Processing"
        FitImportStatus.Completed -> "已上传" to "Uploaded"
        FitImportStatus.Duplicate -> "已存在" to "Already exists"
        FitImportStatus.Failed -> "上传失败" to "Failed"
        FitImportStatus.Uncertain -> "结果待确认" to "Unconfirmed"
    }
    // Completed is green, Duplicate and Uncertain share the warning colour, Failed uses danger,
    // and Ready, Submitting and Processing use the accent.
    val color = when (status) {
        FitImportStatus.Completed -> VaBridgeColors.success
        FitImportStatus.Duplicate, FitImportStatus.Uncertain -> VaBridgeColors.warning
        FitImportStatus.Failed -> VaBridgeColors.danger
        else -> VaBridgeColors.accent
    }
    // A 99 dp corner radius is larger than half the badge height, so the ends are fully round.
    Surface(
        shape = RoundedCornerShape(99.dp),
        color = color.copy(alpha = 0.12f),
    ) {
        LocalizedText(
            language,
            zh,
            en,
            color = color,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}

// Spinner closing the history list while an import or upload is running.
@Composable
private fun FitImportHistoryFooter() {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
    }
}

/**
 * The title is a fixed product name and is not localized.
 */
@Composable
private fun VaBridgeScreenTitle() {
    Text("VaBridge", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
}

// A labelled switch with its explanation below the title.
@Composable
private fun ReviewSwitch(title: String, detail: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            FitSecondary(detail)
        }
        // The switch holds no state of its own. The caller passes checked and updates it in
        // onCheckedChange.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Wrapper that picks the string with L10n.text and forwards the styling arguments to Text
 * unchanged.
 */
@Composable
private fun LocalizedText(
    language: ResolvedAppLanguage,
    zh: String,
    en: String,
    color: Color,
    fontWeight: FontWeight,
    style: TextStyle,
    modifier: Modifier,
) {
    Text(L10n.text(language, zh, en), modifier, color = color, fontWeight = fontWeight, style = style)
}
