package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.ResolvedAppLanguage

// Content of the history card: file icon with title and hint, then the picker button.
@Composable
private fun ColumnScope.FitImportHistoryContent(
    hasFitContent: Boolean,
    onOpenFitPicker: () -> Unit,
    appLanguage: ResolvedAppLanguage,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FitFileIcon()
        // weight(1f) gives the text column the row width left after the icon and spacing, so a
        // long hint wraps rather than pushing past the edge.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.weight(1f)) {
            Text(fitImportHistoryText(appLanguage, "从文件上传到 Strava", "Upload a file to Strava"), fontWeight = FontWeight.SemiBold)
            FitSecondary(fitImportHistoryText(appLanguage, "也可以把 FIT 文件选择用哇桥打开", "You can also choose to open FIT files with VaBridge."))
        }
    }
    // The third argument is true only while hasFitContent is false, so it flips once FIT content
    // is present.
    FitActionButton(
        fitImportHistoryText(appLanguage, "选择 FIT 文件", "Choose FIT File"),
        false,
        !hasFitContent,
        onOpenFitPicker,
    )
}
