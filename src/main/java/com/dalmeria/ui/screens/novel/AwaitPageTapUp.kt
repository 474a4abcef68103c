/*
 * Waits for the current press to end and stores the lift in the caller's ref, or null if the
 * gesture is cancelled.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.awaitPageTapUp(
    up: Ref.ObjectRef<PointerInputChange?>,
) {
    up.element = waitForUpOrCancellation()
}
