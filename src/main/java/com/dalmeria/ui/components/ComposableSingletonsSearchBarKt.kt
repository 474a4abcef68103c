package com.dalmeria.ui.components

import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object ComposableSingletonsSearchBarKt {
  /**
   * Held once in an object, so every read returns the same lambda.
   */
  internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsSearchBarKt1() }

  internal val lambda_2: @Composable () -> Unit = { ComposableSingletonsSearchBarKt2() }
}
