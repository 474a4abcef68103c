/*
 * Waits for the next press, accepting it even when another handler has already consumed it.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

internal suspend fun AwaitPointerEventScope.awaitSecondDownForScroll(): PointerInputChange =
    awaitFirstDown(requireUnconsumed = false)
