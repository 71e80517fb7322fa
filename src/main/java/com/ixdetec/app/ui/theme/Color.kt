package com.ixdetec.app.ui.theme

import androidx.compose.ui.graphics.Color

/** App background: every screen is drawn on it. */
val Background = Color(0xFF0B0A12)
val Accent = Color(0xFF7C3AED)
val Accent2 = Color(0xFFDB2777)
val AccentSoft = Color(0xFFB69CFF)
val Surface1 = Color(0xFF17151F)
val Surface2 = Color(0xFF23202E)
val Line = Color(0xFF302C3E)
val TextMain = Color(0xFFF4F2FA)
val TextDim = Color(0xFF9B96AE)
val Ok = Color(0xFF34D399)
val Warn = Color(0xFFFBBF24)
