/*
 * Hosts the whole UI by collecting the view model's state, language, message and syncing flows. It
 * shows either the legal terms gate or a scaffold with three bottom tabs. The Settings tab renders
 * whichever SettingsRoute is last in an in-memory stack; pages push through onOpen and pop through
 * onBack or the system back key. The FIT import screen and the message dialog are drawn outside
 * the gate, so either can appear over it. Opening the file picker is driven by a flag in the FIT
 * import state rather than by a direct call.
 */
package com.dorsator.vabridge.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.ui.screens.AboutScreen
import com.dorsator.vabridge.ui.screens.AccountScreen
import com.dorsator.vabridge.ui.screens.ActivitiesScreen
import com.dorsator.vabridge.ui.screens.FitImportOpenAction
import com.dorsator.vabridge.ui.screens.FitImportScreen
import com.dorsator.vabridge.ui.screens.GarminChinaWebLoginScreen
import com.dorsator.vabridge.ui.screens.GarminInternationalWebLoginScreen
import com.dorsator.vabridge.ui.screens.HomeScreen
import com.dorsator.vabridge.ui.screens.LegalTermsGateScreen
import com.dorsator.vabridge.ui.screens.SettingsRoute
import com.dorsator.vabridge.ui.screens.SettingsScreen
import com.dorsator.vabridge.ui.screens.StravaHelpScreen

/**
 * Private, so only this file can refer to these tabs.
 */
private enum class RootTab { Home, Activities, Settings }

@Composable
fun VaBridgeApp(viewModel: VaBridgeViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val language by viewModel.language.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across activity recreation. The settings stack below
    // uses plain remember, so after recreation it starts again at Root.
    var tab by rememberSaveable { mutableStateOf(RootTab.Home) }
    // 设置页的导航栈：最后一项是当前页面，Root 永远在栈底。
    var settingsStack by remember { mutableStateOf(listOf<SettingsRoute>(SettingsRoute.Root)) }
    // Callers pop only while a subpage is on top: the BackHandler requires size > 1, and only
    // subpages receive onBack. Dropping Root would leave an empty list and make last() below
    // throw.
    val popSettings = { settingsStack = settingsStack.dropLast(1) }
    // Builds a new list so Compose sees a changed value; the same route may be pushed more than
    // once.
    val pushSettings = { route: SettingsRoute -> settingsStack = settingsStack + route }

    // Keeps the window awake only while a sync runs and the setting is on.
    val view = LocalView.current
    // The effect is keyed on all three inputs, so when any of them changes, onDispose first clears
    // the flag and the effect then sets it again. For example, if a sync ends with the setting on,
    // the flag goes from true to false; leaving composition also clears it.
    DisposableEffect(view, isSyncing, state.keepScreenAwakeDuringSync) {
        view.keepScreenOn = isSyncing && state.keepScreenAwakeDuringSync
        onDispose { view.keepScreenOn = false }
    }

    val fitImport = viewModel.fitImport
    val fitImportVisible by fitImport.visible.collectAsStateWithLifecycle()
    val pickerRequested by fitImport.pickerRequested.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The picked document goes to the import like a shared one; a cancelled pick gives null.
    val fitPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(fitImport::receive)
    }
    // The effect restarts only when pickerRequested changes value. pickerOpened is reported right
    // after launch so the view model learns that the request was handled.
    LaunchedEffect(pickerRequested) {
        if (pickerRequested) {
            fitPicker.launch(arrayOf("*/*"))
            fitImport.pickerOpened()
        }
    }

    // Back presses are consumed only on the Settings tab with a subpage open; otherwise the
    // default system handling applies.
    BackHandler(enabled = tab == RootTab.Settings && settingsStack.size > 1, onBack = popSettings)

    Box(modifier = Modifier.fillMaxSize()) {
        // Until the terms are accepted, no tabs are composed, but the FIT import overlay and the
        // message dialog below still can be.
        if (!state.legalTermsAccepted) {
            LegalTermsGateScreen(language = language, onAccept = viewModel::acceptLegalTerms)
        } else {
            Scaffold(
                bottomBar = {
                    NavigationBar(containerColor = VaBridgeColors.cardFill) {
                        // The bar shows the tabs in the enum's declaration order.
                        RootTab.entries.forEach { item ->
                            val label = when (item) {
                                RootTab.Home -> L10n.text(language, "首页", "Home")
                                RootTab.Activities -> L10n.text(language, "活动", "Activities")
                                RootTab.Settings -> L10n.text(language, "设置", "Settings")
                            }
                            // Switching tabs leaves settingsStack untouched, so returning to
                            // Settings shows the page that was last open there.
                            NavigationBarItem(
                                selected = tab == item,
                                onClick = { tab = item },
                                icon = {
                                    Icon(
                                        imageVector = when (item) {
                                            RootTab.Home -> Icons.Filled.Home
                                            RootTab.Activities -> Icons.AutoMirrored.Filled.List
                                            RootTab.Settings -> Icons.Filled.Settings
                                        },
                                        contentDescription = null,
                                    )
                                },
                                label = { Text(label) },
                            )
                        }
                    }
                },
            ) { padding ->
                val modifier = Modifier.padding(padding)
                when (tab) {
                    RootTab.Home -> HomeScreen(viewModel, modifier)
                    // ActivitiesScreen takes no modifier, so a wrapping Box applies the scaffold
                    // padding.
                    RootTab.Activities -> Box(modifier) { ActivitiesScreen(viewModel) }
                    // Account carries a platform, so it is matched with is and its platform is
                    // passed on; the other routes are compared by equality.
                    RootTab.Settings -> when (val route = settingsStack.last()) {
                        SettingsRoute.Root -> SettingsScreen(viewModel, modifier, onOpen = pushSettings)
                        SettingsRoute.About -> AboutScreen(viewModel, modifier, onBack = popSettings)
                        SettingsRoute.StravaHelp -> StravaHelpScreen(language, modifier, onBack = popSettings)
                        SettingsRoute.GarminChinaWebLogin ->
                            GarminChinaWebLoginScreen(language, viewModel, modifier, onBack = popSettings)
                        SettingsRoute.GarminInternationalWebLogin ->
                            GarminInternationalWebLoginScreen(language, viewModel, modifier, onBack = popSettings)
                        is SettingsRoute.Account ->
                            AccountScreen(viewModel, route.platform, modifier, onOpen = pushSettings, onBack = popSettings)
                    }
                }
            }
        }
        // FIT 导入界面在 fitImport.visible 时盖在最上层，放在这里。
        if (fitImportVisible) {
            // These flows are collected only while the overlay is visible.
            val tasks by fitImport.store.tasks.collectAsStateWithLifecycle()
            val storeBusy by fitImport.store.busy.collectAsStateWithLifecycle()
            val reading by fitImport.reading.collectAsStateWithLifecycle()
            val selectedTaskID by fitImport.selectedTaskID.collectAsStateWithLifecycle()
            val fitImportError by fitImport.error.collectAsStateWithLifecycle()
            // busy is true while either the store is working or a file is being read. onChooseFile
            // is remembered per fitImport, so the same action object is passed on every
            // recomposition.
            FitImportScreen(
                tasks = tasks,
                busy = storeBusy || reading,
                language = language,
                accountName = state.stravaAuthState.accountDisplayName,
                connected = state.stravaAuthState.connectionState == StravaConnectionState.Connected,
                selectedTaskID = selectedTaskID,
                error = fitImportError,
                onSelectTask = fitImport::select,
                onChooseFile = remember(fitImport) { FitImportOpenAction(fitImport) },
                onUpload = fitImport::upload,
                onConvert = fitImport::convert,
                onDelete = fitImport::delete,
                onConnect = { context.startActivity(viewModel.beginStravaOAuth()) },
                onDismissError = fitImport::dismissError,
                onClose = fitImport::close,
                authMessage = state.stravaAuthState.lastErrorDescription,
            )
        }
    }

    // Drawn after the Box so it sits above every screen, including the legal gate and the FIT
    // overlay. Both the OK button and an outside dismissal call dismissMessage.
    message?.let { text ->
        AlertDialog(
            onDismissRequest = viewModel::dismissMessage,
            confirmButton = {
                TextButton(onClick = viewModel::dismissMessage) {
                    Text(L10n.text(language, "好", "OK"))
                }
            },
            text = { Text(text) },
        )
    }
}
