package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportTask
import com.dorsator.vabridge.ui.VaBridgeColors
import java.util.Locale

// One entry of the FIT import history: the file name, the distance, the summary line, the duration and the status.
@Composable
private fun FitHistoryRow(task: FitImportTask, language: ResolvedAppLanguage) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The name takes the leftover width and is cut with an ellipsis, so the distance stays
        // visible.
        Text(task.fileName, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Locale.US keeps a dot as the decimal separator on any device locale; 5234 m shows as
        // "5.23 km". Nothing is shown when the distance is null.
        task.summary.distanceMeters?.let { Text(String.format(Locale.US, "%.2f km", it / 1000.0), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null date or sport is dropped rather than leaving an empty slot, and the fixed "FIT
        // file" label keeps the line from ever being blank.
        Text(
            listOfNotNull(task.summary.startTimeEpochMillis?.let { fitDate(it, language) }, task.summary.sport?.let { fitSport(it, language) }, L10n.text(language, "FIT 文件", "FIT file")).joinToString(" · "),
            Modifier.weight(1f),
            color = VaBridgeColors.cardTextSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
        task.summary.duration?.let { FitSecondary(fitDuration(it)) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A task message replaces the generic status text, while the badge still shows the status.
        Text(task.message ?: fitStatusDescription(task.status, language), Modifier.weight(1f), color = VaBridgeColors.cardTextSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        FitStatusBadge(task.status, language)
    }
}
