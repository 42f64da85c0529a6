/*
 * Builds the Activities tab as one LazyColumn whose item order is the on-screen order. All data
 * comes from view model flows, and user actions reach the view model directly or through small
 * action objects remembered per view model. canSync gathers every condition that locks selection
 * and most batch actions. Inline lists show only ActivityBatchPresentation.preview. The bottom
 * sheet, the date picker and the refresh confirmation are drawn after the list, each opened by its
 * own state.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.DateRangeQuickMode
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.core.visibleActivitySources
import com.dorsator.vabridge.ui.PrimaryButton
import com.dorsator.vabridge.ui.SecondaryButton
import com.dorsator.vabridge.ui.SectionTitle
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors
import com.dorsator.vabridge.ui.VaBridgeViewModel
import com.dorsator.vabridge.ui.pageBackground
import java.time.Instant
import java.time.ZoneOffset

/**
 * Activities tab: date range, sources, refresh, the activity list with selection, and the sync
 * batch with its controls. Large lists show a preview; the batch detail sheet pages through all.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ActivitiesScreen(viewModel: VaBridgeViewModel) {
    // collectAsState keeps collecting for as long as this composable stays in composition,
    // whatever the lifecycle state.
    val state by viewModel.state.collectAsState()
    // The State object itself is kept so that preview rows can be handed it and read the language
    // themselves; language is this composition's value.
    val languageState = viewModel.language.collectAsState()
    val language = languageState.value
    val activities by viewModel.activities.collectAsState()
    val selected by viewModel.selectedActivityIDs.collectAsState()
    val sources by viewModel.activitySources.collectAsState()
    val isLoading by viewModel.isLoadingActivities.collectAsState()
    val refreshMessage by viewModel.activityRefreshMessage.collectAsState()
    val loadingSummary by viewModel.loadingSummary.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    val results by viewModel.currentSyncResults.collectAsState()
    val isStopRequested by viewModel.isStopRequested.collectAsState()
    val isRefreshingSyncStatus by viewModel.isRefreshingSyncStatus.collectAsState()
    val showingRefreshConfirmation by viewModel.showingRefreshConfirmation.collectAsState()
    // When true, it locks selection, Sync Selected, Resume and Retry through canSync.
    val versionTooLow by viewModel.appVersionTooLowForSync.collectAsState()

    // remember(viewModel) keeps one action object per view model, so children receive the same
    // callback instance across recompositions.
    val setQuickMode = remember(viewModel) { SetRangeQuickModeAction(viewModel) }
    val refresh = remember(viewModel) { RefreshActivitiesAction(viewModel) }
    val toggle = remember(viewModel) { ToggleActivityAction(viewModel) }
    // Remembered because it serves both as the dialog's outside dismissal and as its Cancel
    // button.
    val dismissRefreshConfirmation = remember(viewModel) { DismissRefreshConfirmationAction(viewModel) }
    // The list loads by itself the first time the tab is shown; the view model runs this once.
    LaunchedEffect(Unit) { viewModel.refreshActivitiesAutomatically() }
    // Selection and sync are locked while a batch runs or submitted uploads are being checked.
    val canSync = !isSyncing && !isRefreshingSyncStatus && !versionTooLow
    // Which end of the range the picker edits; null keeps the dialog closed.
    var datePickerTarget by remember { mutableStateOf<DatePickerTarget?>(null) }
    // null: sheet closed; true: the batch results; false: the whole activity list.
    var detailShowsResults by remember { mutableStateOf<Boolean?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().pageBackground(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    L10n.text(language, "活动", "Activities"),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineLarge,
                    modifier = Modifier.weight(1f),
                )
                // Uses the same FitImportOpenAction as the import screen's choose-file button.
                TextButton(onClick = remember(viewModel) { FitImportOpenAction(viewModel.fitImport) }) {
                    Text(L10n.text(language, "导入 FIT", "Import FIT"), color = Color.White)
                }
            }
        }
        // Only a notice; the actual lock comes from versionTooLow being part of canSync.
        if (versionTooLow) {
            item {
                VaBridgeCard {
                    Text(
                        L10n.text(language, "当前版本过低，请更新哇桥后再同步。", "This version of VaBridge is too old to sync. Please update."),
                        color = VaBridgeColors.danger,
                    )
                }
            }
        }
        item {
            VaBridgeCard {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // There is one chip per DateRangeQuickMode in declaration order, and a chip is
                    // selected only when lastRange.quickMode equals it.
                    DateRangeQuickMode.entries.forEach { mode ->
                        FilterChip(
                            selected = state.lastRange.quickMode == mode,
                            onClick = { setQuickMode(mode) },
                            label = { Text(quickModeName(mode, language)) },
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // startDate is a LocalDate (it is converted with atStartOfDay below), so
                    // toString gives the ISO year-month-day form.
                    TextButton(onClick = { datePickerTarget = DatePickerTarget.Start }) { Text(state.lastRange.startDate.toString()) }
                    Text("–", color = VaBridgeColors.cardTextSecondary)
                    TextButton(onClick = { datePickerTarget = DatePickerTarget.End }) { Text(state.lastRange.endDate.toString()) }
                }
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // visibleActivitySources decides which chips appear; whether each one is selected
                // comes from the separate activitySources flow.
                visibleActivitySources(state).forEach { source ->
                    FilterChip(
                        selected = source in sources,
                        onClick = { viewModel.toggleActivitySource(source) },
                        label = { Text(L10n.sourceName(language, source)) },
                    )
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Blocked while loading or while submitted uploads are being checked, but
                // isSyncing does not block it.
                PrimaryButton(
                    if (isLoading) L10n.text(language, "正在加载…", "Loading…") else L10n.text(language, "刷新活动", "Refresh Activities"),
                    enabled = !isLoading && !isRefreshingSyncStatus,
                    onClick = refresh,
                )
                // The loading summary appears only during a load and only when it has text;
                // refreshMessage shows whenever it is non-null.
                if (isLoading && loadingSummary.isNotBlank()) SectionTitle(loadingSummary)
                refreshMessage?.let { SectionTitle(it) }
            }
        }
        // The batch section exists only while currentSyncResults is non-empty.
        if (results.isNotEmpty()) {
            item {
                // Tapping the summary opens the sheet in results mode.
                VaBridgeCard(Modifier.clickable { detailShowsResults = true }) {
                    // The processed count comes from ActivityBatchPresentation.processed over all
                    // results, not only the preview.
                    Text(
                        L10n.text(
                            language,
                            "本批次：已处理 ${ActivityBatchPresentation.processed(results)} / ${results.size}",
                            "This batch: ${ActivityBatchPresentation.processed(results)} / ${results.size} processed",
                        ),
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(L10n.text(language, "点按查看全部结果", "Tap to see all results"), color = VaBridgeColors.cardTextSecondary)
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // During a sync only Stop is offered. It stays clickable after a stop is
                    // requested; only its label changes.
                    if (isSyncing) {
                        SecondaryButton(
                            if (isStopRequested) L10n.text(language, "正在停止…", "Stopping…") else L10n.text(language, "停止同步", "Stop Sync"),
                            onClick = viewModel::requestStopSync,
                        )
                    } else {
                        // Resume and Cancel Remaining need at least one Pending item and canSync;
                        // Retry Failed below needs a Failed item.
                        if (results.any { it.status == SyncStatus.Pending } && canSync) {
                            // The remember calls inside these conditionals are dropped when their
                            // branch leaves composition and recreated when it returns.
                            SecondaryButton(L10n.text(language, "继续同步", "Resume Sync"), onClick = remember(viewModel) { ResumeSyncAction(viewModel) })
                            SecondaryButton(L10n.text(language, "取消剩余", "Cancel Remaining"), onClick = remember(viewModel) { CancelRemainingSyncAction(viewModel) })
                        }
                        if (results.any { it.status == SyncStatus.Failed } && canSync) {
                            SecondaryButton(L10n.text(language, "重试失败项", "Retry Failed"), onClick = remember(viewModel) { RetryFailedSyncAction(viewModel) })
                        }
                        // This button is not gated by canSync, only by isRefreshingSyncStatus, so
                        // it stays available when versionTooLow is true.
                        if (results.any { it.status == SyncStatus.Submitted }) {
                            PrimaryButton(
                                L10n.text(language, "检查已提交的上传", "Check Submitted Uploads"),
                                enabled = !isRefreshingSyncStatus,
                                onClick = remember(viewModel) { RefreshSubmittedSyncAction(viewModel) },
                            )
                        }
                    }
                }
            }
            // Only the preview subset is listed inline. Each row is keyed by its SyncResultItem
            // id, so rows keep their state when results change.
            val preview = ActivityBatchPresentation.preview(results)
            items(
                preview.size,
                key = ItemKeyAt({ (it as SyncResultItem).id }, preview),
                contentType = ItemContentTypeAt(NullItemContentType, preview),
            ) { i -> BatchResultPreviewItemContent(preview, viewModel, canSync, languageState, i) }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    L10n.text(language, "活动（${activities.size}）", "Activities (${activities.size})"),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = viewModel::selectAllSyncable, enabled = canSync) { Text(L10n.text(language, "全选", "Select All"), color = Color.White) }
                TextButton(onClick = viewModel::deselectAll, enabled = canSync) { Text(L10n.text(language, "全不选", "Deselect All"), color = Color.White) }
            }
        }
        // The inline activity list is capped by preview too; the sheet shows the rest.
        val previewActivities = ActivityBatchPresentation.preview(activities)
        // Keyed by record id, so each checkmark follows its record when the list order changes.
        items(previewActivities, key = { it.id }) { record ->
            VaBridgeCard {
                /**
                 * A row can be toggled only when sync is unlocked and the record itself is
                 * syncable to Strava.
                 */
                ActivityRow(
                    record = record,
                    isSelected = record.id in selected,
                    language = language,
                    onToggleSelected = { toggle(record.id) },
                    selectionEnabled = canSync && record.isSyncableToStrava,
                )
            }
        }
        // Shown only when preview dropped rows; it opens the sheet in activity-list mode.
        if (previewActivities.size < activities.size) {
            item {
                TextButton(onClick = { detailShowsResults = false }) {
                    Text(L10n.text(language, "查看全部 ${activities.size} 条活动", "Show all ${activities.size} activities"), color = Color.White)
                }
            }
        }
        // On top of canSync, this button also needs a finished load, a non-empty selection and a
        // Connected Strava state.
        item {
            PrimaryButton(
                L10n.text(language, "同步所选（${selected.size}）", "Sync Selected (${selected.size})"),
                enabled = canSync && !isLoading && selected.isNotEmpty() &&
                    state.stravaAuthState.connectionState == StravaConnectionState.Connected,
                onClick = remember(viewModel) { SyncSelectedAction(viewModel) },
            )
        }
    }

    // Composed only while a target is set; current is the end of the range being edited.
    datePickerTarget?.let { target ->
        val current = if (target == DatePickerTarget.Start) state.lastRange.startDate else state.lastRange.endDate
        // The picker works in UTC midnights, so dates are converted with ZoneOffset.UTC both ways.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = current.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        // Outside taps and Cancel close without changes; OK with no date selected also just
        // closes.
        DatePickerDialog(
            onDismissRequest = { datePickerTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                        // Only the edited end is passed by name; the other parameter keeps its
                        // default.
                        if (target == DatePickerTarget.Start) viewModel.setRange(start = date) else viewModel.setRange(end = date)
                    }
                    datePickerTarget = null
                }) { Text(L10n.text(language, "确定", "OK")) }
            },
            dismissButton = { TextButton(onClick = { datePickerTarget = null }) { Text(L10n.text(language, "取消", "Cancel")) } },
        ) { DatePicker(pickerState) }
    }

    // The view model raises this flag; confirming runs ConfirmCancelSyncAndRefreshAction.
    if (showingRefreshConfirmation) {
        AlertDialog(
            onDismissRequest = dismissRefreshConfirmation,
            title = { Text(L10n.text(language, "正在同步", "Sync in progress")) },
            text = { Text(L10n.text(language, "刷新会停止当前同步并开始新的列表，是否继续？", "Refreshing stops the current sync and starts a new list. Continue?")) },
            confirmButton = {
                TextButton(onClick = remember(viewModel) { ConfirmCancelSyncAndRefreshAction(viewModel) }) {
                    Text(L10n.text(language, "停止并刷新", "Stop and Refresh"))
                }
            },
            dismissButton = { TextButton(onClick = dismissRefreshConfirmation) { Text(L10n.text(language, "取消", "Cancel")) } },
        )
    }

    // The sheet's mode stays fixed while it is open. Dismissing resets detailShowsResults to null,
    // so either entry point can reopen it.
    detailShowsResults?.let { showResults ->
        ModalBottomSheet(onDismissRequest = { detailShowsResults = null }) {
            // canSync is passed as the selection switch, so rows in the sheet lock under the same
            // conditions as the inline list.
            ActivityBatchDetailSheet(showResults, results, activities, selected, language, toggle, canSync)
        }
    }
}

// Pages through the batch results or the whole activity list, PageSize rows at a time.
@Composable
private fun ActivityBatchDetailSheet(
    showResults: Boolean,
    results: List<SyncResultItem>,
    activities: List<ActivityRecord>,
    selected: Set<String>,
    language: ResolvedAppLanguage,
    onToggle: (String) -> Unit,
    selectionEnabled: Boolean,
) {
    // The Load More limit depends on the mode: it is the result count or the activity count.
    val total = if (showResults) results.size else activities.size
    // Starts at one PageSize and is keyed on showResults, so the count resets whenever the sheet
    // switches mode.
    val visibleCount = remember(showResults) { mutableIntStateOf(ActivityBatchPresentation.PageSize) }
    LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
        if (showResults) {
            // Keys come from item ids, so rows already shown keep their identity when Load More
            // extends the page.
            val page = ActivityBatchPresentation.page(results, visibleCount.intValue)
            items(
                page.size,
                key = BatchResultKeyAt({ (it as SyncResultItem).id }, page),
                contentType = BatchResultContentTypeAt(BatchResultNullContentType, page),
            ) { i -> BatchResultItemContent(i, page, language) }
        } else {
            val page = ActivityBatchPresentation.page(activities, visibleCount.intValue)
            items(
                page.size,
                key = BatchActivityKeyAt({ (it as ActivityRecord).id }, page),
                contentType = BatchActivityContentTypeAt(BatchActivityNullContentType, page),
            ) { i -> BatchActivityItemContent(i, page, selected, language, onToggle, selectionEnabled) }
        }
        // The button disappears once visibleCount reaches total; its click passes both values to
        // loadMoreActivities.
        if (visibleCount.intValue < total) {
            item {
                TextButton(onClick = { loadMoreActivities(total, visibleCount) }, modifier = Modifier.fillMaxWidth()) {
                    Text(L10n.text(language, "加载更多", "Load More"))
                }
            }
        }
    }
}

@Composable
internal fun ActivityRow(
    record: ActivityRecord,
    isSelected: Boolean,
    language: ResolvedAppLanguage,
    onToggleSelected: () -> Unit,
    selectionEnabled: Boolean,
) {
    // The row and the checkbox call the same toggle, so a tap anywhere flips the selection once.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = selectionEnabled, onClick = onToggleSelected),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new checked value is ignored, because onToggleSelected takes no argument.
        Checkbox(checked = isSelected, onCheckedChange = { onToggleSelected() }, enabled = selectionEnabled)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(record.title, color = VaBridgeColors.cardTextPrimary, fontWeight = FontWeight.SemiBold)
            // Source name and start time share one line, joined by a middle dot; distance and
            // duration take the next line.
            Text(
                "${L10n.activitySourceName(language, record.source)} · ${record.startDateTime}",
                color = VaBridgeColors.cardTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "${record.distanceText} · ${record.durationText}",
                color = VaBridgeColors.cardTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun SyncResultRow(item: SyncResultItem, language: ResolvedAppLanguage, strong: Boolean) {
    // This when over SyncStatus is used as a value and must be exhaustive, so adding a status
    // fails to compile until it gets a label and colour here.
    val (label, color) = when (item.status) {
        SyncStatus.Pending -> L10n.text(language, "等待中", "Pending") to VaBridgeColors.cardTextSecondary
        SyncStatus.Uploading -> L10n.text(language, "上传中", "Uploading") to VaBridgeColors.accent
        SyncStatus.Submitted -> L10n.text(language, "已提交", "Submitted") to VaBridgeColors.warning
        SyncStatus.Completed -> L10n.text(language, "已完成", "Completed") to VaBridgeColors.success
        SyncStatus.Skipped -> L10n.text(language, "已跳过", "Skipped") to VaBridgeColors.warning
        SyncStatus.Failed -> L10n.text(language, "失败", "Failed") to VaBridgeColors.danger
    }
    // strong changes only the title weight; the status label and message always show.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                item.activity.title,
                color = VaBridgeColors.cardTextPrimary,
                fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.weight(1f),
            )
            // The colour comes from the table above; for example, Failed uses the danger colour,
            // and Submitted and Skipped both use the warning colour.
            Text(label, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }
        // The message line is always composed, even when its text is empty.
        Text(item.message, color = VaBridgeColors.cardTextSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Also exhaustive over DateRangeQuickMode, so a new mode needs a name here before it can appear as
 * a chip.
 */
private fun quickModeName(mode: DateRangeQuickMode, language: ResolvedAppLanguage): String = when (mode) {
    DateRangeQuickMode.Today -> L10n.text(language, "今天", "Today")
    DateRangeQuickMode.LastThreeDays -> L10n.text(language, "近三天", "Last 3 Days")
    DateRangeQuickMode.LastWeek -> L10n.text(language, "近一周", "Last Week")
    DateRangeQuickMode.LastMonth -> L10n.text(language, "近一个月", "Last Month")
}
