/*
 * Waits 1.5 seconds, then clears the feedback message by setting it to null.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearFeedbackAfterDelay(feedback: MutableState<String?>) {
    delay(1500L)
    feedback.value = null
}
