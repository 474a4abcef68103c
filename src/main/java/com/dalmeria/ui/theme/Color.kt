/*
 * Fixed colors for the light theme's primary, on-primary and on-surface roles.
 */
package com.dalmeria.ui.theme

import androidx.compose.ui.graphics.Color

/** 浅色主题的主色，源管理顶栏等直接取用。 */
val Primary = Color(0xFF1E3A5F)
val OnPrimary = Color.White
val OnSurface = Color(0xFF1A1A1A)
