package com.dalmeria.ui.components

import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object SearchBarIcons {
  /**
   * Held once in an object, so every read returns the same lambda.
   */
  internal val clearIcon: @Composable () -> Unit = { SearchBarClearIcon() }

  internal val searchIcon: @Composable () -> Unit = { SearchBarSearchIcon() }
}
