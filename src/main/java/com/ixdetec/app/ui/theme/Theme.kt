/*
 * Maps the palette onto a Material 3 dark color scheme, so Material widgets pick up the accents.
 * Roles left unset keep darkColorScheme's defaults.
 */
package com.ixdetec.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Dark Material theme on the app's palette. */
@Composable
fun IxdetecTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent, secondary = accent2, background = background, surface = surface1,
            onBackground = textMain, onSurface = textMain, error = bad,
        ),
        content = content,
    )
}
