/*
 * Renders the app's home screen as one scrolling Compose column that is driven by flows from
 * VaBridgeViewModel. HomeScreen collects the app state, the resolved language, an optional app
 * update and an optional home notice, and asks the view model once to refresh update info. It then
 * stacks, in fixed order, the title, the update banner, the goal card, the connected platforms,
 * the sync statistics and the notice. The connected-platform rows are rebuilt from AppState on
 * each recomposition by connectedPlatformItems and addIfConnected. Most visible text picks its
 * Chinese or English variant through L10n.text, and links open through an ACTION_VIEW intent.
 */
package com.dorsator.vabridge.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorsator.vabridge.R
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.ConnectionStatus
import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.HomeNotice
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import com.dorsator.vabridge.core.SessionState
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.core.SyncStatus
import com.dorsator.vabridge.ui.SectionTitle
import com.dorsator.vabridge.ui.VaBridgeCard
import com.dorsator.vabridge.ui.VaBridgeColors
import com.dorsator.vabridge.ui.VaBridgeViewModel
import com.dorsator.vabridge.ui.getButtonGradient
import com.dorsator.vabridge.ui.pageBackground
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun HomeScreen(
    viewModel: VaBridgeViewModel,
    modifier: Modifier = Modifier
) {
    // Each collector runs only while the lifecycle is at least STARTED, and every new emission
    // recomposes the screen with the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val language by viewModel.language.collectAsStateWithLifecycle()
    val appUpdate by viewModel.availableAppUpdate.collectAsStateWithLifecycle()

    // Keyed on Unit, so the refresh runs once when HomeScreen enters composition and not on later
    // recompositions; it runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) {
        viewModel.refreshAppUpdate()
    }

    val homeNotice by viewModel.visibleHomeNotice.collectAsStateWithLifecycle()

    // This is derived fresh on every recomposition from the current state and language, so it
    // never lags behind a status change.
    val connectedPlatforms = connectedPlatformItems(state, language)

    val context = LocalContext.current

    Column(
        modifier = modifier
            .fillMaxSize()
            .pageBackground()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = L10n.text(language, "哇桥", "VaBridge"),
            color = Color.White,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )

        // The banner block exists only while availableAppUpdate holds a non-null value.
        appUpdate?.let { update ->
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // requiredWidth ignores the incoming constraint, so the box is 8dp wider than the
                // column's content width and is centered over it. With maxWidth 320dp the box is
                // 328dp and reaches 4dp into the page padding on each side.
                Box(
                    modifier = Modifier.requiredWidth(maxWidth + 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // onDownload passes the update's download URL to whichever app handles
                    // ACTION_VIEW for that URI.
                    AppUpdateBanner(
                        update = update,
                        language = language,
                        onDownload = {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl))
                            )
                        }
                    )
                }
            }
        }
        AppGoalCard(language = language)

        // The title and the card are skipped together when no platform qualifies, so no empty card
        // is drawn.
        if (connectedPlatforms.isNotEmpty()) {
            SectionTitle(text = L10n.text(language, "平台连接", "Platform Connections"))
            ConnectedPlatformsCard(
                items = connectedPlatforms
            )
        }

        SectionTitle(text = L10n.text(language, "同步统计", "Sync Statistics"))
        LatestSyncCard(
            state = state,
            language = language
        )

        // onDismiss only forwards to dismissHomeNotice; whether the section goes away depends on
        // what visibleHomeNotice emits next.
        homeNotice?.let { notice ->
            SectionTitle(text = L10n.text(language, "系统通知", "System Notice"))
            HomeNoticeCard(
                notice = notice,
                language = language,
                onDismiss = { viewModel.dismissHomeNotice() },
                onOpenUrl = { url ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            )
        }
    }
}

@Composable
private fun AppGoalCard(
    language: ResolvedAppLanguage
) {
    // The heading is localized, but the logo's content description stays in English for both
    // languages.
    VaBridgeCard {
        Text(
            text = L10n.text(language, "让运动记录同步更简单", "Make Workout Syncing Easier"),
            color = VaBridgeColors.cardTextPrimary,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 24.sp),
            fontWeight = FontWeight.Bold
        )
        // The fixed 183x19dp box with ContentScale.Fit keeps the logo's aspect ratio, and
        // CenterStart pins it to the left. The 2dp top padding leaves 17dp of height for drawing.
        Image(
            painter = painterResource(id = R.drawable.strava_powered_by_orange),
            contentDescription = "Powered by Strava",
            modifier = Modifier
                .width(183.dp)
                .height(19.dp)
                .padding(top = 2.dp),
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun ConnectedPlatformsCard(
    items: List<ConnectedPlatformItem>
) {
    // The shadow and the card use the same 24dp shape so the shadow follows the corners, and clip
    // = false lets the shadow draw outside the card bounds.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(24.dp),
                clip = false
            ),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = VaBridgeColors.cardFill),
        border = BorderStroke(1.dp, VaBridgeColors.cardStroke)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        ) {
            // Dividers go only between rows. With three items, lastIndex is 2, so dividers follow
            // indices 0 and 1 and none follows the last row.
            items.forEachIndexed { index, item ->
                ConnectedPlatformRow(item = item)
                if (index < items.lastIndex) {
                    HorizontalDivider(color = VaBridgeColors.cardStroke)
                }
            }
        }
    }
}

@Composable
private fun ConnectedPlatformRow(
    item: ConnectedPlatformItem
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the icon does not need, which keeps the
        // check icon at the right edge.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = item.name,
                color = VaBridgeColors.cardTextPrimary,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = item.accountLine,
                color = VaBridgeColors.cardTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = VaBridgeColors.success
        )
    }
}

/**
 * The result order is fixed: Strava first, then Garmin China, Garmin International, Magene China,
 * Coros and IGPSPORT. Strava uses its own test, connectionState == Connected, and falls back to
 * the label "Strava" when no display name is known. Every other platform goes through
 * addIfConnected, which needs both an Available session and an account name.
 */
private fun connectedPlatformItems(
    state: AppState,
    language: ResolvedAppLanguage
): List<ConnectedPlatformItem> {
    val connected = mutableListOf<ConnectedPlatformItem>()
    if (state.stravaAuthState.connectionState == StravaConnectionState.Connected) {
        connected += ConnectedPlatformItem(
            platform = ExternalPlatform.Strava,
            name = ExternalPlatform.Strava.displayName(language),
            accountLine = accountLine(language, state.stravaAuthState.accountDisplayName ?: "Strava")
        )
    }
    addIfConnected(connected, language, ExternalPlatform.GarminChina, state.garminStatus)
    addIfConnected(connected, language, ExternalPlatform.GarminInternational, state.garminInternationalStatus)
    addIfConnected(connected, language, ExternalPlatform.MageneChina, state.onelapStatus)
    addIfConnected(connected, language, ExternalPlatform.Coros, state.corosStatus)
    addIfConnected(connected, language, ExternalPlatform.IGPSPORT, state.igpsportStatus)
    return connected
}

private fun addIfConnected(
    list: MutableList<ConnectedPlatformItem>,
    language: ResolvedAppLanguage,
    platform: ExternalPlatform,
    status: ConnectionStatus
) {
    // A platform whose session is in any state other than Available is left out silently.
    if (status.state != SessionState.Available) return
    // A platform without an account name is also left out, even when its session is Available.
    val account = status.accountName ?: return
    list += ConnectedPlatformItem(
        platform = platform,
        name = platform.displayName(language),
        accountLine = accountLine(language, account)
    )
}

/**
 * For an account named rider01, English gives "Account: rider01", and Chinese uses the same
 * account text after its own prefix.
 */
private fun accountLine(language: ResolvedAppLanguage, account: String): String {
    return L10n.text(language, "账户：$account", "Account: $account")
}

@Composable
private fun HomeNoticeCard(
    notice: HomeNotice,
    language: ResolvedAppLanguage,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit
) {
    VaBridgeCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // When the notice has no title for this language, a weighted Spacer takes the title's
            // place so the dismiss button still sits at the right edge.
            notice.title(language)?.let { title ->
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = VaBridgeColors.cardTextPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
            } ?: Spacer(modifier = Modifier.weight(1f))

            // The close button appears only for notices marked dismissible; other notices stay
            // until the view model stops emitting them.
            if (notice.dismissible) {
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(28.dp),
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = VaBridgeColors.cardTextSecondary
                    )
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = L10n.text(language, "关闭通知", "Dismiss notice"),
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }

        Text(
            text = notice.content(language),
            color = VaBridgeColors.cardTextPrimary,
            style = MaterialTheme.typography.bodyMedium
        )

        // The URL is trimmed before use, so a value of only spaces yields no button at all. The
        // trimmed string is what onOpenUrl receives.
        notice.actionUrl
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { url ->
                Button(
                    onClick = { onOpenUrl(url) },
                    shape = MaterialTheme.shapes.extraLarge,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Row(
                        modifier = Modifier
                            .background(
                                brush = getButtonGradient(),
                                shape = MaterialTheme.shapes.extraLarge
                            )
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When the notice has no button text for this language, a generic
                        // localized label is used.
                        Text(
                            text = notice.buttonText(language) ?: L10n.text(language, "查看详情", "Learn More"),
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold
                        )
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color.White
                        )
                    }
                }
            }
    }
}

@Composable
private fun LatestSyncCard(
    state: AppState,
    language: ResolvedAppLanguage
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = VaBridgeColors.cardFill,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, VaBridgeColors.cardStroke)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // This is a timestamp in epoch seconds; null means no sync has finished yet.
            val lastSync = state.lastSyncCompletedAtEpochSeconds
            Text(
                text = L10n.text(language, "最近一次同步：", "Latest Sync Summary:"),
                color = VaBridgeColors.cardTextSecondary,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = if (lastSync == null) {
                    L10n.text(language, "还没有同步记录。", "No sync has completed yet.")
                } else {
                    // Formatting uses the device's current time zone, so epoch 0 shows as
                    // 1970-01-01 00:00 in UTC and 1970-01-01 08:00 in UTC+8.
                    Instant.ofEpochSecond(lastSync)
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                },
                color = VaBridgeColors.cardTextPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
            // The summary line is drawn only when the last run has results. Each count is a
            // separate pass over the list. A result whose status is not Completed, Skipped or
            // Failed is counted only in the total, so the three parts can add up to less than it.
            // For example, five results with three Completed, one Skipped and one Failed print
            // "Total 5, success 3, skipped 1, failed 1."
            if (state.lastSyncResults.isNotEmpty()) {
                val total = state.lastSyncResults.size
                val success = state.lastSyncResults.count { it.status == SyncStatus.Completed }
                val skipped = state.lastSyncResults.count { it.status == SyncStatus.Skipped }
                val failed = state.lastSyncResults.count { it.status == SyncStatus.Failed }
                Text(
                    text = L10n.text(
                        language,
                        "共 $total 条，成功 $success 条，跳过 $skipped 条，失败 $failed 条。",
                        "Total $total, success $success, skipped $skipped, failed $failed."
                    ),
                    color = VaBridgeColors.cardTextPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The lifetime count is shown only when the Strava auth state carries one. Because the
            // column uses spacedBy(2dp), the extra Spacer creates a gap of 2 + 4 + 2 = 8dp above
            // this line instead of the usual 2dp.
            state.stravaAuthState.homeLifetimeSyncedCount?.let { count ->
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = L10n.text(
                        language,
                        "累计已使用哇桥同步${count}条运动记录",
                        "Total activities synced via VaBridge: $count"
                    ),
                    color = VaBridgeColors.cardTextPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
