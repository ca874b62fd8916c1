/*
 * Picks a light or dark Material 3 color scheme from the app's ThemeMode and wraps content in
 * MaterialTheme with it. The same dark decision is exposed separately, and small helpers turn
 * NoteColorVariant fields into Compose Colors.
 */
package click.valinor.stickynotes.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import click.valinor.stickynotes.data.prefs.ThemeMode
import click.valinor.stickynotes.domain.NoteColorVariant

/**
 * Only four roles are set here; every other role keeps the lightColorScheme default, and the same
 * holds for DarkScheme.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF806A00),
    secondary = Color(0xFF6B5F10),
    background = Color(0xFFFFFBF0),
    surface = Color(0xFFFFFBF0)
)

private val DarkScheme = darkColorScheme(
    primary = Color(0xFFE6B800),
    secondary = Color(0xFFD6C660),
    background = Color(0xFF1C1B16),
    surface = Color(0xFF1C1B16)
)

@Composable
fun StickyNotesTheme(
    themeMode: ThemeMode,
    content: @Composable () -> Unit
) {
    val isDark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(
        colorScheme = if (isDark) DarkScheme else LightScheme,
        content = content
    )
}

/**
 * Repeats the mapping in StickyNotesTheme, so a change to ThemeMode handling should be made in
 * both places to keep them agreeing.
 */
@Composable
fun isAppInDarkTheme(themeMode: ThemeMode): Boolean = when (themeMode) {
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

// Resolve sticky colors into Compose Colors
fun headerColor(variant: NoteColorVariant): Color = Color(variant.header)
fun bodyColor(variant: NoteColorVariant): Color = Color(variant.body)
fun NoteColorVariant.borderColor(): Color = Color(border)
fun textColor(variant: NoteColorVariant): Color = Color(variant.text)
