package com.dalmeria.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object ComposableSingletonsSearchBarKt2 {
  @Composable
  operator fun invoke() {
    // Search icon, read by accessibility services as 搜索, reached through lambda_2.
    Icon(Icons.Filled.Search, contentDescription = "搜索")
  }
}
