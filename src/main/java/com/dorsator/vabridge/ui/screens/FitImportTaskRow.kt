/*
 * Shows one import task as a card whose tap passes the task id to onSelectTask and whose
 * accessibility custom action passes it to onDelete; FitHistoryRow draws the content.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics

import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportTask
import com.dorsator.vabridge.ui.VaBridgeCard

@Composable
internal fun RowScope.FitImportTaskRow(
    onSelectTask: (String) -> Unit,
    task: FitImportTask,
    language: ResolvedAppLanguage,
    busy: Boolean,
    onDelete: (String) -> Unit,
) {
    VaBridgeCard(
        modifier = Modifier
            .clickable { onSelectTask(task.id) }
            .semantics {
                customActions = listOf(
                    CustomAccessibilityAction(fitImportHistoryText(language, "删除记录", "Delete record")) {
                        // While busy, the action returns false to report that it was not
                        // performed, and onDelete is not called.
                        if (busy) {
                            false
                        } else {
                            onDelete(task.id)
                            true
                        }
                    },
                )
            },
    ) {
        FitHistoryRow(task = task, language = language)
    }
}
