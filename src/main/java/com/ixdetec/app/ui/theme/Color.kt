/*
 * Dark palette shared by the theme and the UI components: background and surfaces for layers, line
 * for borders, two text tones, an accent pair for gradients, and status colors.
 */
package com.ixdetec.app.ui.theme

import androidx.compose.ui.graphics.Color

/** App background: every screen is drawn on it. */
val background = Color(0xFF0B0A12)
val accent = Color(0xFF7C3AED)
val accent2 = Color(0xFFDB2777)
val accentSoft = Color(0xFFB69CFF)
val surface1 = Color(0xFF17151F)
val surface2 = Color(0xFF23202E)
val line = Color(0xFF302C3E)
val textMain = Color(0xFFF4F2FA)
val textDim = Color(0xFF9B96AE)
val ok = Color(0xFF34D399)
val warn = Color(0xFFFBBF24)
val bad = Color(0xFFF87171)
