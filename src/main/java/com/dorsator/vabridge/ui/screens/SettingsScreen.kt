/*
 * Builds the settings list screen and the page frame and title row that its sub-pages share.
 * SettingsScreen reads the view model's state and resolved language, then lays out six card
 * sections, each under a section title. Every row does one of two things. Link rows pass a
 * SettingsRoute to onOpen. Choice and switch rows hand the new value to a setter object built from
 * the view model. The screen keeps no local state, so radio buttons and switches only move once
 * the stored preference comes back through state.
 */
package com.dorsator.vabridge.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsator.vabridge.core.AppColorSchemePreference
import com.dorsator.vabridge.core.AppLanguagePreference
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.ui.SectionTitle
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors
import com.dorsator.vabridge.ui.VaBridgeViewModel
import com.dorsator.vabridge.ui.pageBackground

@Composable
internal fun SettingsScreen(
    viewModel: VaBridgeViewModel,
    modifier: Modifier = Modifier,
    onOpen: (SettingsRoute) -> Unit,
) {
    // Both flows are collected with the lifecycle, so collection pauses while the screen is below
    // the started state. Each new value recomposes the screen, and the `by` delegates make every
    // read below observe the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val language by viewModel.language.collectAsStateWithLifecycle()

    SettingsPage(modifier = modifier) {
        Text(
            text = L10n.text(language, "设置", "Settings"),
            color = Color.White,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )

        SectionTitle(text = L10n.text(language, "账户", "Accounts"))
        VaBridgeCard {
            // Strava 是同步目的地，排在最前；其余平台按枚举顺序。
            (listOf(ExternalPlatform.Strava) + ExternalPlatform.entries.filter { it != ExternalPlatform.Strava }).forEach { platform ->
                val status = if (platform == ExternalPlatform.Strava) {
                    // Strava status comes from its OAuth connection state, while every other
                    // platform reports the session state that statusForPlatform derives from the
                    // current state.
                    L10n.stravaState(language, state.stravaAuthState.connectionState)
                } else {
                    L10n.sessionState(language, viewModel.statusForPlatform(state, platform).state)
                }
                // The route carries the platform, so one account route serves every platform row.
                SettingsLinkRow(platform.displayName(language), status) { onOpen(SettingsRoute.Account(platform)) }
            }
        }

        SectionTitle(text = L10n.text(language, "语言", "Language"))
        VaBridgeCard {
            // One setter is built per composition of the card and shared by all language rows.
            val setLanguage = LanguagePreferenceSetter(viewModel)
            // Each enum entry gets one row. A row shows as selected when its entry equals the
            // stored preference.
            AppLanguagePreference.entries.forEach { preference ->
                SettingsChoiceRow(L10n.languageDisplayName(language, preference), state.languagePreference == preference) {
                    setLanguage(preference)
                }
            }
        }

        SectionTitle(text = L10n.text(language, "外观", "Appearance"))
        VaBridgeCard {
            // As with language, one setter serves every color scheme row, and the radio mark
            // follows state.colorSchemePreference.
            val setColorScheme = ColorSchemePreferenceSetter(viewModel)
            AppColorSchemePreference.entries.forEach { preference ->
                SettingsChoiceRow(L10n.colorSchemeDisplayName(language, preference), state.colorSchemePreference == preference) {
                    setColorScheme(preference)
                }
            }
        }

        SectionTitle(text = L10n.text(language, "同步", "Sync"))
        VaBridgeCard {
            // The setter object itself is the switch callback and receives the new Boolean
            // directly.
            SettingsSwitchRow(
                L10n.text(language, "同步时保持屏幕常亮", "Keep Screen Awake During Sync"),
                state.keepScreenAwakeDuringSync,
                KeepAwakeSetter(viewModel)
            )
            SettingsSwitchRow(
                L10n.text(language, "启动时自动登录", "Automatic Login at Start"),
                state.automaticLoginEnabled,
                AutomaticLoginSetter(viewModel)
            )
        }

        // 只在“始终转换”和“不转换”之间切换：保存的 Automatic 读取时会被丢弃。
        SectionTitle(text = L10n.text(language, "GCJ-02 坐标转换为 WGS-84", "Convert GCJ-02 Coordinates to WGS-84"))
        VaBridgeCard {
            // Each triple pairs a platform with its stored mode and the setter for that mode, and
            // forEach destructures it. The switch reads on only for AlwaysConvert, so any other
            // mode shows off. For example, a stored NeverConvert shows off, and tapping it calls
            // setMode(AlwaysConvert).
            listOf(
                Triple(ExternalPlatform.GarminChina, state.garminCoordinateTransformMode, GarminChinaCoordinateModeSetter(viewModel)),
                Triple(ExternalPlatform.GarminInternational, state.garminInternationalCoordinateTransformMode, GarminInternationalCoordinateModeSetter(viewModel)),
                Triple(ExternalPlatform.MageneChina, state.onelapCoordinateTransformMode, OnelapCoordinateModeSetter(viewModel)),
                Triple(ExternalPlatform.Coros, state.corosCoordinateTransformMode, CorosCoordinateModeSetter(viewModel)),
                Triple(ExternalPlatform.IGPSPORT, state.igpsportCoordinateTransformMode, IgpsportCoordinateModeSetter(viewModel)),
            ).forEach { (platform, mode, setMode) ->
                SettingsSwitchRow(platform.displayName(language), mode == GPSCoordinateTransformMode.AlwaysConvert) { convert ->
                    setMode(if (convert) GPSCoordinateTransformMode.AlwaysConvert else GPSCoordinateTransformMode.NeverConvert)
                }
            }
        }

        SectionTitle(text = L10n.text(language, "更多", "More"))
        VaBridgeCard {
            // A null detail skips the status text, so these rows show only the title and arrow.
            SettingsLinkRow(L10n.text(language, "Strava 连接帮助", "Strava Connection Help"), null) { onOpen(SettingsRoute.StravaHelp) }
            SettingsLinkRow(L10n.text(language, "关于", "About"), null) { onOpen(SettingsRoute.About) }
        }
    }
}

// Page frame shared by the settings screens: gradient background, scrolling, 20 dp inset.
@Composable
internal fun SettingsPage(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The modifier order matters. pageBackground comes before verticalScroll, so it applies to the
    // full-size viewport. The padding comes after, so the 20 dp inset sits inside the scrolling
    // content and scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .pageBackground()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content
    )
}

// Back button to the settings list and the page title, as on the web login screens.
@Composable
internal fun SettingsSubTitle(language: ResolvedAppLanguage, title: String, onBack: () -> Unit) {
    // Zero content padding keeps the back icon flush with the page inset. The label always reads
    // Settings, whatever the page title is.
    TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Text(text = L10n.text(language, "设置", "Settings"), color = Color.White)
    }
    Text(
        text = title,
        color = Color.White,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The whole row is clickable. The weighted title takes the free width and pushes the optional
 * detail and the arrow to the end. The arrow has no content description.
 */
@Composable
private fun SettingsLinkRow(title: String, detail: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = VaBridgeColors.cardTextPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        detail?.let { Text(text = it, color = VaBridgeColors.cardTextSecondary, style = MaterialTheme.typography.bodySmall) }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = VaBridgeColors.cardTextSecondary)
    }
}

/**
 * The Row and the RadioButton both call onClick, so tapping the label or the button does the same
 * thing.
 */
@Composable
private fun SettingsChoiceRow(title: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(text = title, color = VaBridgeColors.cardTextPrimary)
    }
}

/**
 * checked comes only from the argument. A callback that never changes the stored value leaves the
 * switch where it was.
 */
@Composable
internal fun SettingsSwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = title, color = VaBridgeColors.cardTextPrimary, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
