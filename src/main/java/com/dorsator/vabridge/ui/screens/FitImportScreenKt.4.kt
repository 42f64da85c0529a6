package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.data.FitImportStatus
import com.dorsator.vabridge.ui.VaBridgeColors

@Composable
private fun FitActionButton(
    text: String,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .testTag("fitPrimaryAction"),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = VaBridgeColors.accent,
            contentColor = Color.White,
        ),
    ) {
        // `busy` only adds the spinner next to the label. Whether the button takes clicks depends
        // on `enabled` alone, which callers pass separately.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun FitFileIcon() {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = VaBridgeColors.accent.copy(alpha = 0.12f),
    ) {
        Text(
            text = "FIT",
            modifier = Modifier.padding(13.dp),
            color = VaBridgeColors.accent,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun FitSecondary(text: String) {
    Text(
        text = text,
        color = VaBridgeColors.cardTextSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun FitMetric(label: String, value: String, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FitSecondary(label)
        Text(
            text = value,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

@Composable
private fun FitStatusBadge(status: FitImportStatus, language: ResolvedAppLanguage) {
    // This `when` has no `else`, so it must list every `FitImportStatus`, and adding a status will
    // not compile until it gets a label here.
    val (zh, en) = when (status) {
        FitImportStatus.Ready -> "待上传" to "Ready"
        FitImportStatus.Submitting -> "上传中" to "Uploading"
        FitImportStatus.Processing -> "处理中" to "Processing"
        FitImportStatus.Completed -> "已上传" to "Uploaded"
        FitImportStatus.Duplicate -> "已存在" to "Already exists"
        FitImportStatus.Failed -> "上传失败" to "Failed"
        FitImportStatus.Uncertain -> "结果待确认" to "Unconfirmed"
    }
    // Unlike the labels, colors fall through `else`, so Ready, Submitting, Processing and any new
    // status get the accent color.
    val color = when (status) {
        FitImportStatus.Completed -> VaBridgeColors.success
        FitImportStatus.Duplicate, FitImportStatus.Uncertain -> VaBridgeColors.warning
        FitImportStatus.Failed -> VaBridgeColors.danger
        else -> VaBridgeColors.accent
    }
    // A 99.dp corner radius is more than half the badge height, so the badge is drawn as a pill.
    Surface(
        shape = RoundedCornerShape(99.dp),
        color = color.copy(alpha = 0.12f),
    ) {
        LocalizedText(
            language,
            zh,
            en,
            color = color,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}
