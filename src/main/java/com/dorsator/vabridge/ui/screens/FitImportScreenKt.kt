package com.dorsator.vabridge.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportTask
import com.dorsator.vabridge.ui.pageBackground

/**
 * Shows the import history, or the confirmation page for the selected task, with the same top bar
 * and dialogs.
 */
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
    onUpload: (String?, Boolean) -> Unit,
    onConvert: (String?, Boolean) -> Unit,
    onDelete: (String?) -> Unit,
    onConnect: () -> Unit,
    onDismissError: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    authMessage: String? = null,
) {
    // An id that is null or no longer in the list yields null, which shows the history view
    // instead of a confirmation page.
    val selectedTask = tasks.firstOrNull { it.id == selectedTaskID }
    // Keyed on the selected task's id, so the upload confirmation flag resets whenever the
    // selection changes and an open prompt never carries over to another task.
    var showUploadDialog by remember(selectedTask?.id) { mutableStateOf(false) }
    // Back leaves the confirmation page for the history first, and closes the screen only from the
    // history.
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
            if (selectedTask != null) {
                IconButton(onClick = { onSelectTask(null) }) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        fitImportText(language, "返回导入记录", "Back to import history"),
                        tint = Color.White,
                    )
                }
                Text(
                    fitImportText(language, "确认上传", "Confirm Upload"),
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFE0E0E0),
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                // Without a title the spacer takes the free width, keeping Done at the right edge.
                Spacer(Modifier.weight(1f))
            }
            TextButton(onClose) { Text(fitImportText(language, "完成", "Done"), color = Color.White) }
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
            FitImportConfirmation(
                selectedTask,
                busy,
                language,
                accountName,
                connected,
                authMessage,
                onConvert,
                // Connect first when not connected; otherwise ask before uploading.
                { if (!connected) onConnect() else showUploadDialog = true },
            )
        }
    }

    // The dialog is also gated on a selected task because the confirm action needs its id.
    if (showUploadDialog && selectedTask != null) {
        AlertDialog(
            onDismissRequest = { showUploadDialog = false },
            title = { Text(fitImportText(language, "确认上传", "Confirm Upload")) },
            text = { Text(fitImportText(language, "确认上传到睿动APP，并且生成可下载的cps文件，是否确认？", "Upload to Ruidong and generate a downloadable .cps file. Continue?")) },
            confirmButton = { TextButton({ showUploadDialog = false; onUpload(selectedTask.id, true) }) { Text(fitImportText(language, "在线上传", "Upload Online")) } },
            dismissButton = { TextButton({ showUploadDialog = false }) { Text(fitImportText(language, "取消", "Cancel")) } },
        )
    }

    // Shown over either view whatever the selection; it stays until the caller clears the error in
    // onDismissError.
    if (error != null) {
        AlertDialog(
            onDismissRequest = onDismissError,
            confirmButton = { TextButton(onDismissError) { Text(fitImportText(language, "关闭", "Close")) } },
            title = { Text(fitImportText(language, "连接或上传失败", "Connection or upload failed")) },
            text = { Text(error) },
        )
    }
}
