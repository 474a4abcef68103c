/*
 * Stores the pointer's up change in ref, or null if the gesture is cancelled, so the caller reads
 * it afterwards.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.waitForUpInto(
    ref: Ref.ObjectRef<PointerInputChange?>
) {
    ref.element = waitForUpOrCancellation()
}
