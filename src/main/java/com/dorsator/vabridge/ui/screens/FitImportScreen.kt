package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportStatus
import com.dorsator.vabridge.data.FitImportTask

/**
 * These are thin accessors for the prompt flag held in a MutableState.
 */
private fun androidx.compose.runtime.MutableState<Boolean>.readConfirm(): Boolean = value
private fun androidx.compose.runtime.MutableState<Boolean>.writeConfirm(new: Boolean) { value = new }

private fun handleTaskClick(
    task: FitImportTask,
    onDone: () -> Unit,
    busy: Boolean,
    onLiveTaskRequired: () -> Unit,
    onResubmitTask: (String, Boolean) -> Unit,
    confirmResubmit: androidx.compose.runtime.MutableState<Boolean>
) {
    // Order matters. A finished task always goes to onDone, even while busy. The busy check runs
    // before the status check, so an Uncertain task reaches the prompt only when busy is true.
    when {
        task.status.finished -> onDone()
        !busy -> onLiveTaskRequired()
        // An Uncertain upload may already exist on Strava, so this only opens the confirmation.
        // Other unfinished tasks resubmit at once with false.
        task.status == FitImportStatus.Uncertain -> confirmResubmit.writeConfirm(true)
        else -> onResubmitTask(task.id, false)
    }
}

@Composable
private fun ResubmitQuestion(language: ResolvedAppLanguage) {
    Text(fitImportScreenText(language, "重新提交到 Strava？", "Resubmit to Strava?"))
}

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

@Composable
private fun ResubmitButton(
    confirmState: androidx.compose.runtime.MutableState<Boolean>,
    onResubmitTask: (String, Boolean) -> Unit,
    task: FitImportTask,
    language: ResolvedAppLanguage
) {
    // Clears the prompt first, then resubmits with true. In this file, true is passed only after
    // the user confirms.
    TextButton(
        onClick = {
            confirmState.writeConfirm(false)
            onResubmitTask(task.id, true)
        }
    ) { Text(fitImportScreenText(language, "重新提交", "Resubmit")) }
}

@Composable
private fun CancelButton(
    confirmState: androidx.compose.runtime.MutableState<Boolean>,
    language: ResolvedAppLanguage
) {
    // Cancelling only closes the prompt and leaves the task as it was.
    TextButton(onClick = { confirmState.writeConfirm(false) }) {
        Text(fitImportScreenText(language, "取消", "Cancel"))
    }
}

@Composable
private fun ImportLabel(language: ResolvedAppLanguage) {
    Text(fitImportScreenText(language, "导入 FIT", "Import FIT"))
}

@Composable
private fun FitImportMessage(message: String) {
    Text(message)
}

@Composable
private fun OkButton(onDismiss: () -> Unit, language: ResolvedAppLanguage) {
    TextButton(onClick = onDismiss) {
        Text(fitImportScreenText(language, "知道了", "OK"))
    }
}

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
        fitImportHistoryContent(tasks, busy, language, onChooseFile, onSelectTask, onDelete)
    }
}

/**
 * Chinese text comes before English, and both are passed to L10n.text with the language.
 */
internal fun fitImportHistoryText(language: ResolvedAppLanguage, zh: String, en: String): String =
    L10n.text(language, zh, en)

private fun fitImportScreenText(language: ResolvedAppLanguage, zh: String, en: String): String =
    fitImportHistoryText(language, zh, en)
