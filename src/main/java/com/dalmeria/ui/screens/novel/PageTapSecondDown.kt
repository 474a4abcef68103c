/*
 * Waits for the next press as a second tap, taking it even when another handler already consumed
 * it.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

internal suspend fun AwaitPointerEventScope.awaitSecondDown(): PointerInputChange =
    awaitFirstDown(requireUnconsumed = false)
