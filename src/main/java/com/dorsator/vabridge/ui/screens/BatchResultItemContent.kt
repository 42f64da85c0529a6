/*
 * Draws one sync result row in a lazy list, followed by a divider in the card stroke color; the
 * entry at index i must be a SyncResultItem, or the cast throws.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.ui.VaBridgeColors

@Composable
fun LazyItemScope.BatchResultItemContent(
    i: Int,
    items: List<Any?>,
    language: ResolvedAppLanguage
) {
    val item = items[i] as SyncResultItem
    SyncResultRow(item = item, language = language, strong = true)
    HorizontalDivider(color = VaBridgeColors.cardStroke)
}
