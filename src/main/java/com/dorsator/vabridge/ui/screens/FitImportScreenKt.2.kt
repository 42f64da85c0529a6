package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportTask
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors

// Items of the import history list: title, import card, records header, summary,
// empty state, one row per task and, when isReady is set, a trailing footer item.
private fun fitImportHistoryItems(
    lazyListScope: LazyListScope,
    tasks: List<FitImportTask>,
    isReady: Boolean,
    language: ResolvedAppLanguage,
    onImport: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    lazyListScope.item {
        Text(
            text = fitImportHistoryText(language, "导入 FIT", "Import FIT"),
            color = Color(0xFFE0E0E0),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge,
        )
    }
    lazyListScope.item {
        VaBridgeCard {
            fitImportHistoryCard(isReady, onImport, language, this)
        }
    }
    lazyListScope.item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title take the spare width, which pushes the swipe hint to the
            // end of the row.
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
        // Only tasks whose status is finished count as completed, while the total counts every
        // task. An empty list reads as 0 / 0, and three tasks with two finished read as 2 / 3.
        val completeCount = tasks.count { it.status.finished }
        Text(
            text = fitImportHistoryText(language, "已完成 $completeCount / 总数 ${tasks.size}", "Completed $completeCount / Total ${tasks.size}"),
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The empty-state card appears only when there are no tasks. The row items below then add
    // nothing, so the two never show together.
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
    // Each row is keyed by task id, so ids must be unique within the list; a duplicate key makes
    // the lazy list throw. Keying by id also keeps a row's state, such as a half-done swipe, with
    // its task when rows above it are deleted.
    lazyListScope.items(
        tasks,
        key = { it.id },
    ) { task ->
        fitImportHistoryItemContent(
            task = task,
            accountUploadEnabled = isReady,
            onOpenDetail = onOpenDetail,
            language = language,
            onDelete = onDelete,
        )
    }
    if (isReady) {
        lazyListScope.item {
            FitImportHistoryFooter()
        }
    }
}
