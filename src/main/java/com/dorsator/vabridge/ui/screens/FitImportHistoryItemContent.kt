/*
 * Wraps one task row of a lazy import history list in a swipe box that only allows an end-to-start
 * swipe, whose value changes go through FitImportDismissStateHandler. That handler is remembered
 * against busy, onDelete and task, so it is rebuilt when any of them changes; busy also turns
 * swiping off.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportTask

@Composable
internal fun LazyItemScope.FitImportHistoryItemContent(
    items: List<FitImportTask>,
    index: Int,
    busy: Boolean,
    onDelete: (String) -> Unit,
    language: ResolvedAppLanguage,
    onSelectTask: (String) -> Unit,
) {
    // Throws if index is outside the bounds of items.
    val task = items[index]
    val dismissState =
        rememberSwipeToDismissBoxState(
            confirmValueChange = remember(busy, onDelete, task) { FitImportDismissStateHandler(busy, onDelete, task) },
        )

    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = !busy,
        backgroundContent = { FitImportSwipeDeleteBackground(language) },
    ) { FitImportTaskRow(onSelectTask, task, language, busy, onDelete) }
}
