/*
 * Runs one press gesture and calls onTap only if the pointer lifts normally, even when another
 * handler already consumed the down.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitFastTap(onTap: () -> Unit) {
    awaitFirstDown(requireUnconsumed = false)
    if (waitForUpOrCancellation() != null) {
        onTap()
    }
}
