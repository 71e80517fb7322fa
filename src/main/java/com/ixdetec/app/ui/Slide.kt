package com.ixdetec.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Visible only in this file; equality compares all five fields, including both colors.
 */
private data class Slide(val title: String, val subtitle: String, val bullets: List<String>, val from: Color, val to: Color)
