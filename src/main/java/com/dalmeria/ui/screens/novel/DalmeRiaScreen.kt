package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * 单击：中间区域触发 onCenter，否则按上半/下半区域触发 onUp/onDown；
 * 随后 260ms 内再次点击（移动不超过 24px）会再触发一次 onCenter。
 * 按下 450ms 内未抬起视为长按，触发 onLongPress。
 */
private suspend fun AwaitPointerEventScope.awaitScrollTap(
    onLongPress: (() -> Unit)?,
    onCenter: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downPos = down.position
    var up: PointerInputChange? = null
    var longPressed = false
    withTimeoutOrNull(450) {
        up = waitForUpOrCancellation()
    }
    // A cancelled gesture also leaves up null, so it is handled like a long press.
    if (up == null || longPressed) {
        onLongPress?.invoke()
        // Wait for release so lifting the held finger is not taken as a new tap.
        waitForUpOrCancellation()
        return
    }
    val u = up ?: return
    val dx = kotlin.math.abs(u.position.x - downPos.x)
    val dy = kotlin.math.abs(u.position.y - downPos.y)
    if (dx > 24f || dy > 24f) return
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    if (w <= 0f || h <= 0f) return
    val x = u.position.x
    val y = u.position.y
    // On 1080×2400, center spans x 360–720, y 672–1728.
    val inCenter =
        x >= w / 3f && x <= w * 2f / 3f && y >= h * 0.28f && y <= h * 0.72f
    if (inCenter) {
        onCenter()
    } else if (y < h / 2f) {
        onUp()
    } else {
        onDown()
    }

    // The first tap's callback has already fired, so a quick second tap adds another onCenter
    // rather than replacing it.
    val secondDown = withTimeoutOrNull(260) { awaitFirstDown() } ?: return
    val secondUp = waitForUpOrCancellation()
    if (secondUp != null) {
        val sdx = kotlin.math.abs(secondUp.position.x - secondDown.position.x)
        val sdy = kotlin.math.abs(secondUp.position.y - secondDown.position.y)
        if (sdx <= 24f && sdy <= 24f) {
            onCenter()
        }
    }
}
