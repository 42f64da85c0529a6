/*
 * Draws the layer shown behind a row while it is swiped for deletion: a rounded danger-colored box
 * filling the row's space, with a white delete icon at the end edge.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.ui.VaBridgeColors

@Composable
internal fun RowScope.FitImportSwipeDeleteBackground(language: ResolvedAppLanguage) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VaBridgeColors.danger, RoundedCornerShape(24.dp))
            .padding(20.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // The icon's label comes from fitImportHistoryText with language and the two given
        // strings.
        Icon(
            Icons.Default.Delete,
            contentDescription = fitImportHistoryText(language, "删除", "Delete"),
            tint = Color.White,
        )
    }
}
