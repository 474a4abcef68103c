package com.dalmeria.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object SearchBarClearIcon {
  @Composable
  operator fun invoke() {
    // Clear icon, read by accessibility services as 清空, reached through clearIcon.
    Icon(Icons.Filled.Clear, contentDescription = "清空")
  }
}
