/*
 * Draws one row of the batch activity list at index i: the activity's row, whose selection toggle
 * reports the record id, followed by a divider.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.ui.VaBridgeColors

@Composable
fun LazyItemScope.BatchActivityItemContent(
    i: Int,
    items: List<ActivityRecord>,
    selected: Set<String>,
    language: ResolvedAppLanguage,
    onToggle: (String) -> Unit,
    selectionEnabled: Boolean
) {
    val record = items[i]
    // The toggle lambda is remembered per onToggle and record, so it is only rebuilt when one of
    // them changes; records not syncable to Strava stay unselectable even when selection is
    // enabled.
    ActivityRow(
        record = record,
        isSelected = selected.contains(record.id),
        language = language,
        onToggleSelected = remember(onToggle, record) { { onToggle(record.id) } },
        selectionEnabled = selectionEnabled && record.isSyncableToStrava
    )
    HorizontalDivider(color = VaBridgeColors.cardStroke)
}
