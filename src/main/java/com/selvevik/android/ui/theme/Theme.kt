/*
 * Wraps app content in a MaterialTheme whose colors follow the user's saved settings. It resolves
 * a SettingsViewModel from the current Koin scope and observes its settings flow. From those
 * settings it picks dark or light mode and turns the accent hex string into the primary color. It
 * then fills a Material 3 scheme from the palette constants.
 */
package com.selvevik.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import com.selvevik.shared.viewmodel.SettingsViewModel
import org.koin.compose.currentKoinScope

/**
 * Color.parseColor throws on a malformed or empty string, so any bad saved accent falls back to
 * Blue500 and theming never crashes.
 */
private fun accentToColor(hex: String): Color {
    return try {
        Color(android.graphics.Color.parseColor(hex))
    } catch (e: Exception) {
        Blue500
    }
}

@Composable
fun MessengerTheme(content: @Composable () -> Unit) {
    val scope = currentKoinScope()
    // Keyed on scope, so the view model is looked up once per Koin scope rather than on every
    // recomposition.
    val settingsVm: SettingsViewModel = remember(scope) {
        scope.get<SettingsViewModel>()
    }
    // Collecting as state makes the whole theme recompose whenever a setting changes, so theme or
    // accent edits apply immediately.
    val settings by settingsVm.settings.collectAsState()
    val theme = settings.theme
    // Any value other than "dark" or "light", including an empty one, follows the system setting.
    val darkTheme = when (theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val accent = accentToColor(settings.accent)
    // The primary container is the accent at alpha 0.25 on dark backgrounds and 0.12 on light
    // ones, with white or TextPrimary as its content color.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = accent,
            onPrimary = White,
            primaryContainer = accent.copy(alpha = 0.25f),
            onPrimaryContainer = White,
            secondary = DarkTextSecondary,
            background = DarkBgDeep,
            surface = DarkBgPrimary,
            onSurface = DarkTextPrimary,
            surfaceVariant = DarkBgSecondary,
            onSurfaceVariant = DarkTextSecondary,
            outline = BorderDark,
            outlineVariant = BorderDark,
            surfaceContainerHighest = DarkBgTertiary,
        )
    } else {
        lightColorScheme(
            primary = accent,
            onPrimary = White,
            primaryContainer = accent.copy(alpha = 0.12f),
            onPrimaryContainer = TextPrimary,
            secondary = TextSecondary,
            background = BgDeep,
            surface = BgPrimary,
            onSurface = TextPrimary,
            surfaceVariant = BgSecondary,
            onSurfaceVariant = TextSecondary,
            outline = BorderLight,
            outlineVariant = BorderLight,
            surfaceContainerHighest = BgTertiary,
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
