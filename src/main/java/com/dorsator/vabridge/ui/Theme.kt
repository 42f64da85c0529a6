/*
 * Sets up the app's Compose theme and a few shared styled components on top of it. VaBridgeTheme
 * turns the stored light or dark preference into a VaBridgeColors state change and a Material
 * color scheme built from VaBridgeColors. The gradient helpers and components read VaBridgeColors
 * each time they run, so they show whichever palette VaBridgeTheme last selected. The components
 * are the page background modifier, the card, the section title and two buttons.
 */
package com.dorsator.vabridge.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorsator.vabridge.core.AppColorSchemePreference

/**
 * Light palette; success, warning and danger use the same values as the dark palette.
 */
internal val LightVaBridgePalette =
    VaBridgePalette(
        pageTop = Color(0xFF007C93),
        pageBottom = Color(0xFFF5732E),
        accent = Color(0xFF2C7185),
        accentSecondary = Color(0xFF73B8C7),
        cardFill = Color(0xFFFFFFFF),
        cardStroke = Color(0x1F000000),
        cardTextPrimary = Color(0xFF15151A),
        cardTextSecondary = Color(0xFF4D5058),
        success = Color(0xFF12805C),
        warning = Color(0xFFB86E00),
        danger = Color(0xFFB3261E)
    )

/**
 * Dark palette; cardFill stays near-white and card text stays dark, so cards keep dark text on a
 * light fill in both schemes.
 */
internal val DarkVaBridgePalette =
    VaBridgePalette(
        pageTop = Color(0xFF25B4C7),
        pageBottom = Color(0xFFFF985C),
        accent = Color(0xFF171F30),
        accentSecondary = Color(0xFF135F84),
        cardFill = Color(0xFFF5F9FE),
        cardStroke = Color(0x1A000000),
        cardTextPrimary = Color.Black,
        cardTextSecondary = Color(0xFF3E3E42),
        success = Color(0xFF12805C),
        warning = Color(0xFFB86E00),
        danger = Color(0xFFB3261E)
    )
/**
 * VaBridgeColors is read on every call, so the gradient runs top to bottom from the current
 * pageTop to the current pageBottom.
 */
fun getPageGradient(): Brush =
    Brush.verticalGradient(
        colors =
            listOf(
                VaBridgeColors.pageTop,
                VaBridgeColors.pageBottom
            )
    )

/**
 * Runs left to right from the current accent to the current accentSecondary, read on each call.
 */
fun getButtonGradient(): Brush =
    Brush.horizontalGradient(
        colors =
            listOf(
                VaBridgeColors.accent,
                VaBridgeColors.accentSecondary
            )
    )

/**
 * With no argument the dark palette is used.
 */
@Composable
fun VaBridgeTheme(
    colorSchemePreference: AppColorSchemePreference = AppColorSchemePreference.Dark,
    content: @Composable () -> Unit
) {
    // There is no else branch, so this when must cover every AppColorSchemePreference value, and a
    // new value needs a branch here.
    val useDarkTheme = when (colorSchemePreference) {
        AppColorSchemePreference.Dark -> true
        AppColorSchemePreference.Light -> false
    }
    // Comes before every VaBridgeColors read below, so those reads see whatever state this call
    // sets.
    VaBridgeColors.useDarkTheme(useDarkTheme)
    // Both branches pass the same five VaBridgeColors roles. Only the Material base that fills the
    // remaining roles differs.
    val colorScheme =
        if (useDarkTheme) {
            darkColorScheme(
                primary = VaBridgeColors.accent,
                secondary = VaBridgeColors.accentSecondary,
                background = VaBridgeColors.pageTop,
                surface = VaBridgeColors.cardFill,
                onSurface = VaBridgeColors.cardTextPrimary
            )
        } else {
            lightColorScheme(
                primary = VaBridgeColors.accent,
                secondary = VaBridgeColors.accentSecondary,
                background = VaBridgeColors.pageTop,
                surface = VaBridgeColors.cardFill,
                onSurface = VaBridgeColors.cardTextPrimary
            )
        }
    // Uses the default Typography; SectionTitle reads its labelLarge style from this theme.
    MaterialTheme(colorScheme = colorScheme, typography = Typography(), content = content)
}

// 页背景修饰符：应用垂直渐变
fun Modifier.pageBackground(): Modifier =
    background(getPageGradient())

// Card container: card fill color, a 1 dp outline with 24 dp rounded corners and a 12 dp shadow.
@Composable
fun VaBridgeCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The shadow uses the same 24 dp rounded shape as the card, so it follows the rounded corners.
    Card(
        modifier =
            modifier
                .fillMaxWidth()
                .shadow(12.dp, RoundedCornerShape(24.dp)),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = VaBridgeColors.cardFill),
        border = BorderStroke(1.dp, VaBridgeColors.cardStroke)
    ) {
        // Content sits 16 dp inside the card edge with a 10 dp gap between children.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

/**
 * The text color is a fixed white at 88% alpha and does not change with the palette.
 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text = text,
        color = Color.White.copy(alpha = 0.88f),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge
    )
}

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // One shape is shared by the Button and the Box background, so the drawn fill matches the
    // button's rounded outline.
    val shape = RoundedCornerShape(18.dp)
    // The container is transparent when enabled and when disabled, and content padding is zero, so
    // the inner Box draws all of the visible fill.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, disabledContainerColor = Color.Transparent),
        contentPadding = PaddingValues(0.dp)
    ) {
        // When enabled the fill is the button gradient; when disabled it is a flat cardStroke
        // fill. Padding comes after the background, so the fill also covers the 14 dp padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (enabled) Modifier.background(getButtonGradient(), shape) else Modifier.background(VaBridgeColors.cardStroke, shape))
                .padding(14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Aligning the Text to Center overrides the Box's TopStart alignment for this child.
            // The text is white when enabled and cardTextSecondary when disabled.
            Text(
                text = text,
                color = if (enabled) Color.White else VaBridgeColors.cardTextSecondary,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then full width and a minimum height of 52 dp are added.
    val buttonModifier = modifier.fillMaxWidth().heightIn(min = 52.dp)
    // No enabled argument is passed, so the button stays in its default enabled state with a
    // translucent white fill and accent-colored content.
    OutlinedButton(
        onClick = onClick,
        modifier = buttonModifier,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White.copy(alpha = 0.88f),
            contentColor = VaBridgeColors.accent
        )
    ) {
        Text(
            text = text,
            fontWeight = FontWeight.SemiBold
        )
    }
}
