/*
 * Handles a swipe on one import-task row: only an end-to-start swipe while not busy calls onDelete
 * with the task id, and the swipe is never confirmed.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBoxValue

import com.dorsator.vabridge.data.FitImportTask

@OptIn(ExperimentalMaterial3Api::class)
internal class FitImportDismissStateHandler(
    private val busy: Boolean,
    private val onDelete: (String) -> Unit,
    private val task: FitImportTask,
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        // Start-to-end swipes, and any swipe while busy, do nothing; busy is fixed at
        // construction.
        val canDelete = value == SwipeToDismissBoxValue.EndToStart && !busy
        if (canDelete) onDelete(task.id)
        // Never confirm the dismissal; the row stays in place until the list changes.
        return false
    }
}
