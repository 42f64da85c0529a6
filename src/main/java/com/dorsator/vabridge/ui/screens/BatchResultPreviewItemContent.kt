/*
 * Draws one entry of a batch sync result list as a card, with the result row and a button that
 * asks the view model to retry just that entry.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Renders one sync result with a per-item retry button.
 */
@Composable
internal fun LazyItemScope.BatchResultPreviewItemContent(
    items: List<SyncResultItem>,
    viewModel: VaBridgeViewModel,
    canSync: Boolean,
    language: State<ResolvedAppLanguage>,
    i: Int,
) {
    // i must lie in 0 until items.size; an out-of-range index throws before anything is drawn.
    val item = items[i]
    VaBridgeCard {
        SyncResultRow(item, language.value, true)
        // The button is disabled whenever canSync is false; the click captures this item, not its
        // index.
        TextButton(onClick = { viewModel.retrySyncItem(item) }, enabled = canSync) {
            Text(
                L10n.text(
                    language.value,
                    "重试此条",
                    "Retry Activity",
                ),
            )
        }
    }
}
