package com.dalmeria.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object SearchBarSearchIcon {
  @Composable
  operator fun invoke() {
    // Search icon, read by accessibility services as 搜索, reached through searchIcon.
    Icon(Icons.Filled.Search, contentDescription = "搜索")
  }
}
