/*
 * Shows the app name and version and forwards each tap on the version line to the view model's
 * registerDiagnosticUnlockTap. Once diagnosticLogState reports unlocked, it adds a recording
 * switch, the log file size, and send and clear buttons. Each of these controls is wired through a
 * small action object built around the view model.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.ui.PrimaryButton
import com.dorsator.vabridge.ui.SecondaryButton
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors
import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Eight taps on the version line, each within 2 s of the last, unlock the diagnostic log tools.
 */
@Composable
internal fun AboutScreen(
    viewModel: VaBridgeViewModel,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    val language by viewModel.language.collectAsStateWithLifecycle()
    val diagnostics by viewModel.diagnosticLogState.collectAsStateWithLifecycle()
    val isSending by viewModel.isSendingDiagnosticLogs.collectAsStateWithLifecycle()

    // Runs once each time the page enters composition, so the size is refreshed on entry but not
    // while the page stays open.
    LaunchedEffect(Unit) { RefreshDiagnosticLogFileSizeAction(viewModel)() }

    SettingsPage(modifier = modifier) {
        SettingsSubTitle(language, L10n.text(language, "关于", "About"), onBack)
        VaBridgeCard {
            Text(
                text = L10n.text(language, "哇桥", "VaBridge"),
                color = VaBridgeColors.cardTextPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // The version is a literal; AppVersionTooLowForSyncFlow compares the same 2.1.4
            // against the server minimum.
            Text(
                text = L10n.text(language, "版本 2.1.4", "Version 2.1.4"),
                color = VaBridgeColors.cardTextSecondary,
                modifier = Modifier.clickable { viewModel.registerDiagnosticUnlockTap() }
            )
        }

        // The whole diagnostic section, send and clear included, stays hidden until isUnlocked is
        // true.
        if (diagnostics.isUnlocked) {
            VaBridgeCard {
                Text(
                    text = L10n.text(language, "诊断日志", "Diagnostic Logs"),
                    color = VaBridgeColors.cardTextPrimary,
                    fontWeight = FontWeight.SemiBold
                )
                SettingsSwitchRow(
                    L10n.text(language, "记录诊断日志", "Record Diagnostic Logs"),
                    diagnostics.isRecordingEnabled,
                    DiagnosticRecordingSetter(viewModel)
                )
                // Shows the raw byte count from diagnosticLogState, with no unit scaling.
                Text(
                    text = L10n.text(
                        language,
                        "日志大小：${diagnostics.fileSizeBytes} 字节",
                        "Log size: ${diagnostics.fileSizeBytes} bytes"
                    ),
                    color = VaBridgeColors.cardTextSecondary
                )
            }
            // Disabled while isSending, so a second send cannot start before the current one ends;
            // meanwhile the label switches to the sending text.
            PrimaryButton(
                text = if (isSending) {
                    L10n.text(language, "正在发送…", "Sending…")
                } else {
                    L10n.text(language, "发送诊断日志", "Send Diagnostic Logs")
                },
                enabled = !isSending,
                onClick = SendDiagnosticLogsAction(viewModel)
            )
            // Clearing has no confirmation step and stays enabled during a send.
            SecondaryButton(
                text = L10n.text(language, "清除诊断日志", "Clear Diagnostic Logs"),
                onClick = ClearDiagnosticLogsAction(viewModel)
            )
        }
    }
}
