/*
 * Renders one platform's account page inside the settings stack, taking its status from the shared
 * app state. For Strava, the status comes from the Strava auth fields, and the content stops after
 * its three buttons. Every other platform gets a card built from statusForPlatform. Moves to help
 * and web login pages go through onOpen, and the subtitle receives onBack. A Clear Account button
 * ends each non-Strava page.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.ui.PrimaryButton
import com.dorsator.vabridge.ui.SecondaryButton
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors
import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Strava connects through OAuth in the browser, the two Garmin regions through their web login
 * screens, and the other platforms with a username and password.
 */
@Composable
internal fun AccountScreen(
    viewModel: VaBridgeViewModel,
    platform: ExternalPlatform,
    modifier: Modifier = Modifier,
    onOpen: (SettingsRoute) -> Unit,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val language by viewModel.language.collectAsStateWithLifecycle()
    val context = LocalContext.current

    SettingsPage(modifier = modifier) {
        SettingsSubTitle(language, platform.displayName(language), onBack)
        Text(text = platform.description(language), color = Color.White.copy(alpha = 0.88f))

        // Strava is handled entirely in this branch; the shared status card and Clear Account
        // below are never shown for it.
        if (platform == ExternalPlatform.Strava) {
            val auth = state.stravaAuthState
            VaBridgeCard {
                AccountLine(L10n.text(language, "状态", "Status"), L10n.stravaState(language, auth.connectionState))
                auth.accountDisplayName?.let { AccountLine(L10n.text(language, "运动员", "Athlete"), it) }
                // The label "ID" is the same in both languages, so it is not passed through L10n.
                auth.athleteID?.let { AccountLine("ID", it) }
                auth.lastErrorDescription?.let { AccountNote(it) }
            }
            // 授权在浏览器里的 Strava 官方页面完成，回调 vabridge://localhost/callback 回到 MainActivity。
            PrimaryButton(
                text = L10n.text(language, "连接 Strava", "Connect Strava"),
                onClick = { context.startActivity(viewModel.beginStravaOAuth()) }
            )
            SecondaryButton(
                text = L10n.text(language, "断开 Strava", "Disconnect Strava"),
                onClick = DisconnectStravaAction(viewModel)
            )
            // Help opens as another page on the stack, so its back button returns here.
            SecondaryButton(
                text = L10n.text(language, "Strava 连接帮助", "Strava Connection Help"),
                onClick = { onOpen(SettingsRoute.StravaHelp) }
            )
            // Leaves only the SettingsPage content lambda, skipping everything after this point
            // for Strava.
            return@SettingsPage
        }

        // status.state drives the localized status line; the account and message rows appear only
        // when their values are non-null.
        val status = viewModel.statusForPlatform(state, platform)
        VaBridgeCard {
            AccountLine(L10n.text(language, "状态", "Status"), L10n.sessionState(language, status.state))
            status.accountName?.let { AccountLine(L10n.text(language, "账户", "Account"), it) }
            status.message?.let { AccountNote(it) }
        }

        // The pushed route depends only on the region. Both are pages on the settings stack, so
        // back returns here.
        if (platform == ExternalPlatform.GarminChina || platform == ExternalPlatform.GarminInternational) {
            PrimaryButton(
                text = L10n.text(language, "打开网页登录", "Open Web Sign-In"),
                onClick = {
                    onOpen(
                        if (platform == ExternalPlatform.GarminChina) SettingsRoute.GarminChinaWebLogin
                        else SettingsRoute.GarminInternationalWebLogin
                    )
                }
            )
        } else {
            // The field starts from the saved login name; the password is never read back.
            var username by remember(platform) { mutableStateOf(status.loginName.orEmpty()) }
            // Both fields are keyed on platform. Switching platform resets them, but a later
            // change to the saved login name does not refresh a field already composed.
            var password by remember(platform) { mutableStateOf("") }
            VaBridgeCard {
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text(L10n.text(language, "用户名", "Username")) },
                    singleLine = true
                )
                // PasswordVisualTransformation only masks what is displayed; the state still holds
                // the plain text that saveCredentials receives.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(L10n.text(language, "密码", "Password")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
            }
            // Passes the fields exactly as typed; no trimming or blank check happens here.
            PrimaryButton(
                text = L10n.text(language, "保存并验证", "Save and Verify"),
                onClick = { viewModel.saveCredentials(platform, username, password) }
            )
            // verify takes only the platform, so it uses the stored credentials, not the text now
            // in the fields.
            SecondaryButton(
                text = L10n.text(language, "重新验证", "Verify Again"),
                onClick = { viewModel.verify(platform) }
            )
        }
        // Shown for the Garmin regions and the username platforms alike.
        SecondaryButton(
            text = L10n.text(language, "清除账户", "Clear Account"),
            onClick = { viewModel.clearCredentials(platform) }
        )
    }
}

/**
 * Label above value, the layout both status cards share.
 */
@Composable
private fun AccountLine(label: String, value: String) {
    Text(text = label, color = VaBridgeColors.cardTextSecondary, style = MaterialTheme.typography.bodySmall)
    Text(text = value, color = VaBridgeColors.cardTextPrimary, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun AccountNote(text: String) {
    Text(text = text, color = VaBridgeColors.cardTextSecondary, style = MaterialTheme.typography.bodySmall)
}
