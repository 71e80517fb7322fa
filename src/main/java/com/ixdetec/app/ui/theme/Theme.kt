package com.ixdetec.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The screens also import the palette of Color.kt under these names: the same values. (Kept in
// this file: beside their capitalised twins their getters would clash on the JVM.)
val accent = Accent
val accent2 = Accent2
val accentSoft = AccentSoft
val surface1 = Surface1
val surface2 = Surface2
val line = Line
val textMain = TextMain
val textDim = TextDim
val ok = Ok
val warn = Warn
val bad = Color(0xFFF87171)

/** Dark Material theme on the app's palette. */
@Composable
fun IxdetecTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent, secondary = Accent2, background = Background, surface = Surface1,
            onBackground = TextMain, onSurface = TextMain, error = bad,
        ),
        content = content,
    )
}
