/*
 * Renders the appearance settings as four bordered cards: theme, dark-mode blue brightness, text
 * size and clock format. Theme chips write to ThemeManager and to a local selectedTheme state. The
 * other controls write to ThemeManager or ProfileManager and then call onBumpProfileRevision.
 * Values read from the profile, and the brightness slider's draft value, are reread only when
 * profileRevision changes, which also reruns the appearance sync effect. All four help icons share
 * one nullable title/body pair that the help sheet host shows.
 */
package com.solsaza.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.TextSizePreset
import com.solsaza.ui.AppTheme
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.ThemeManager
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.textDim
import kotlin.math.roundToInt

/**
 * profileRevision works as a cache key for the remembered reads below. With the default arguments
 * the revision never changes, so those values are read once per entry into composition and the
 * bump callback does nothing.
 */
@Composable
fun AppearanceSubMenu(
    profileRevision: Int = 0,
    onBumpProfileRevision: () -> Unit = {},
) {
    // This state is not keyed, so it survives revision bumps. It starts from
    // ThemeManager.currentTheme only on first composition. After that it is changed only by the
    // theme chips, alongside ThemeManager.setTheme.
    var selectedTheme by remember { mutableStateOf(ThemeManager.currentTheme) }
    // Keyed on profileRevision, so this value is read once per revision rather than on every
    // recomposition. A saveProfile call by itself does not change which chip shows as selected
    // until the revision changes.
    val textSizePreset = remember(profileRevision) { ProfileManager.profile.textSizePreset }
    val use24HourClock = remember(profileRevision) { ProfileManager.profile.use24HourClock }
    // The effect runs after the first composition and again each time profileRevision changes.
    // That includes the bump that follows a committed slider value or a text size or clock choice.
    LaunchedEffect(profileRevision) {
        ThemeManager.syncAppearanceFromProfile()
    }

    // This is the slider's working value. Dragging changes only this local float. Because it is
    // keyed on profileRevision, a bump recreates it from
    // ThemeManager.darkBrandBlueBrightnessPercent.
    var blueBrightness by remember(profileRevision) {
        mutableFloatStateOf(ThemeManager.darkBrandBlueBrightnessPercent.toFloat())
    }
    // Null means no help sheet is open. Every help button assigns a new pair to this one variable,
    // so at most one sheet is open at a time.
    var appearanceHelpSheet by remember { mutableStateOf<Pair<String, String>?>(null) }

    // The dismiss lambda clears the pair, which closes the sheet on the next recomposition.
    SolsaZaHelpSheetHost(appearanceHelpSheet) { appearanceHelpSheet = null }

    // Cards are spaced 10.dp apart. All four use the same 12.dp rounded shape, elevated colour and
    // 1.dp stroke border.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
            color = cardElevated,
            border = androidx.compose.foundation.BorderStroke(1.dp, cardStroke),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                RegionalSectionTitleRow(
                    "Theme",
                    "Help: Theme",
                    onHelpClick = {
                        appearanceHelpSheet = "Theme" to
                            "Choose between Dark and Light themes for the application."
                    },
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip sets the local state as well as calling setTheme. This switches
                    // the chip highlight and the brightness card's visibility in the same
                    // recomposition, without waiting for a revision bump.
                    SettingsThemeChip(
                        label = "Dark",
                        isSelected = selectedTheme == AppTheme.CARBON_DARK,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            selectedTheme = AppTheme.CARBON_DARK
                            ThemeManager.setTheme(AppTheme.CARBON_DARK)
                        },
                    )
                    SettingsThemeChip(
                        label = "Light",
                        isSelected = selectedTheme == AppTheme.STEEL_LIGHT,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            selectedTheme = AppTheme.STEEL_LIGHT
                            ThemeManager.setTheme(AppTheme.STEEL_LIGHT)
                        },
                    )
                }
            }
        }

        // The brightness card appears only while the Dark theme is selected, and it animates in or
        // out when the theme changes. Its slider state is remembered outside this block, so it is
        // not lost while the card is hidden.
        AnimatedVisibility(visible = selectedTheme == AppTheme.CARBON_DARK) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                color = cardElevated,
                border = androidx.compose.foundation.BorderStroke(1.dp, cardStroke),
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    RegionalSectionTitleRow(
                        "Blue brightness",
                        "Help: Blue brightness",
                        onHelpClick = {
                            appearanceHelpSheet = "Blue brightness" to
                                "Dark mode only. 100% is native blue; slide past 100% for extra brightness on buttons, links, and accents."
                        },
                    )
                    Text(
                        "Dark mode only. 100% is native blue; slide past 100% for extra brightness on buttons, links, and accents.",
                        color = textDim,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The range 50..130 with 79 intermediate steps gives 81 stops exactly 1
                        // apart, so each stop is a whole percent. Dragging only updates the local
                        // state. On release, the value is rounded and clamped (for example 87.6
                        // becomes 88), passed to applyDarkBrandBlueBrightnessPercent, and written
                        // back as 88f before the revision bump.
                        Slider(
                            value = blueBrightness,
                            onValueChange = { blueBrightness = it },
                            modifier = Modifier.weight(1f),
                            valueRange = 50f..130f,
                            steps = 79,
                            onValueChangeFinished = {
                                val percent = blueBrightness.roundToInt().coerceIn(50, 130)
                                ThemeManager.applyDarkBrandBlueBrightnessPercent(percent)
                                blueBrightness = percent.toFloat()
                                onBumpProfileRevision()
                            },
                            colors = SliderDefaults.colors(
                                thumbColor = cobaltPrimary,
                                activeTrackColor = cobaltPrimary,
                                inactiveTrackColor = cardStroke,
                            ),
                        )
                        // The label rounds the live value, so it follows the thumb while dragging,
                        // before anything is committed. Because the slider snaps to whole steps,
                        // it normally shows the exact stop.
                        Text(
                            "${blueBrightness.roundToInt()}%",
                            color = cobaltPrimary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
            color = cardElevated,
            border = androidx.compose.foundation.BorderStroke(1.dp, cardStroke),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                RegionalSectionTitleRow(
                    "Text size",
                    "Help: Text size",
                    onHelpClick = {
                        appearanceHelpSheet = "Text size" to
                            "Standard: Optimized for most devices. Large: Increased legibility across the app."
                    },
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each text size chip copies the current ProfileManager.profile, not the
                    // remembered preset, so other profile fields are kept. It saves the copy and
                    // then bumps the revision so textSizePreset is reread and the highlight moves.
                    SettingsThemeChip(
                        label = "Large",
                        isSelected = textSizePreset == TextSizePreset.LARGE,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(textSizePreset = TextSizePreset.LARGE),
                            )
                            onBumpProfileRevision()
                        },
                    )
                    SettingsThemeChip(
                        label = "Standard",
                        isSelected = textSizePreset == TextSizePreset.STANDARD,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(textSizePreset = TextSizePreset.STANDARD),
                            )
                            onBumpProfileRevision()
                        },
                    )
                }
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
            color = cardElevated,
            border = androidx.compose.foundation.BorderStroke(1.dp, cardStroke),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                RegionalSectionTitleRow(
                    "Time display",
                    "Help: Time display",
                    onHelpClick = {
                        appearanceHelpSheet = "Time display" to
                            "Applies across the app (schedule, settings, etc.). Uses your device locale for AM/PM wording."
                    },
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 12-hour chip is selected when use24HourClock is false, and the 24-hour
                    // chip when it is true. Exactly one of the two is highlighted for any stored
                    // value. Both chips follow the same copy, save and bump order as the text size
                    // chips.
                    SettingsThemeChip(
                        label = "12-hour",
                        isSelected = !use24HourClock,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(use24HourClock = false),
                            )
                            onBumpProfileRevision()
                        },
                    )
                    SettingsThemeChip(
                        label = "24-hour",
                        isSelected = use24HourClock,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(use24HourClock = true),
                            )
                            onBumpProfileRevision()
                        },
                    )
                }
            }
        }
    }
}
