/*
 * Sorts one gesture into a long press or a tap on the left, middle or right third, then gives a
 * second tap 260 ms to start.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.pageTapGesture(
    onLongPress: (() -> Unit)?,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onCenter: () -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downPos = down.position
    val upRef = Ref.ObjectRef<PointerInputChange?>()
    // Held is true only when the 450 ms wait yields null; the release itself is read back from
    // upRef, filled inside the timed block.
    val held = withTimeoutOrNull(450L) { awaitPageTapUp(upRef) } == null
    val up = upRef.element
    if (held) {
        // 长按超时：交给长按回调
        onLongPress?.invoke()
        // 吞掉后续抬起事件，避免触发单击
        waitForUpOrCancellation()
        return
    }
    // 手势被翻页拖动取消：既不是点击也不是长按
    if (up == null) return
    val dx = abs(up.position.x - downPos.x)
    val dy = abs(up.position.y - downPos.y)
    // A move over 24 px on either axis is a drag, not a tap.
    if (dx > 24f || dy > 24f) return
    val w = this.size.width.toFloat()
    if (w <= 0f) return
    val x = up.position.x
    when {
        // With w = 900, x = 200 is under 300 and turns left; x = 700 is over 600 and turns right.
        x < w / 3f -> onLeft()
        x > 2f * w / 3f -> onRight()
        else -> onCenter()
    }
    // 抬起后在窗口期内等待第二次按下，以检测双击
    val second = withTimeoutOrNull(260L) { awaitSecondDown() } ?: return
    // 等待第二次抬起
    val secondUp = waitForUpOrCancellation() ?: return
    val sdx = abs(secondUp.position.x - second.position.x)
    val sdy = abs(secondUp.position.y - second.position.y)
    if (sdx <= 24f && sdy <= 24f) {
        // 第二次点在两侧照常翻页；点在中间与第一次合为一次，不再重复呼出
        val sx = secondUp.position.x
        if (sx < w / 3f) onLeft() else if (sx > 2f * w / 3f) onRight()
    }
}
