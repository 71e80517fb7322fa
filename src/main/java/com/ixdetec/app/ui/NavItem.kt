package com.ixdetec.app.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdetec.app.Screen

/**
 * Visible only in this file; equality compares screen, label and icon together.
 */
private data class NavItem(val screen: Screen, val label: String, val icon: ImageVector)
