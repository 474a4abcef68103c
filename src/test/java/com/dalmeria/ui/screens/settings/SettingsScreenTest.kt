/*
 * Checks through the real MainActivity that picking 深色 in settings darkens the window at once and
 * after the activity is recreated. It reads one pixel of the drawn decor view and compares its red
 * channel with the value expected for each theme. The stored theme mode lives in DataStore, so it
 * is put back after each test and later tests start from the same setting.
 */
package com.dalmeria.ui.screens.settings

import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import com.dalmeria.MainActivity
import com.dalmeria.ui.screens.MediaTestSupport.awaitThat
import com.dalmeria.ui.screens.MediaTestSupport.container
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets drawToBitmap render real pixels, and the fixed qualifiers keep the
 * window size and density, and so the sampled point, the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    // DataStore outlives the test's Application: leave the mode as it was for later tests
    @After fun followSystemAgain() = runBlocking { container.preferencesManager.setDarkThemeMode(2) }

    /** The colour of the screen's background, left of the content's padding, two thirds down. */
    private fun background(): Int = compose.activity.window.decorView.drawToBitmap().let { it.getPixel(4, it.height * 2 / 3) }

    @Test fun darkModeTurnsTheAppDarkAtOnceAndAfterARestart() {
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("浅色").performClick()
        compose.waitForIdle()
        assertEquals(0xFA, Color.red(background()))

        compose.onNodeWithText("深色").performClick()
        // Waits until the stored mode reads 1 before sampling, so the colour check does not race
        // the preference write.
        awaitThat("mode stored") { runBlocking { container.preferencesManager.darkThemeModeFlow.first() } == 1 }
        compose.waitForIdle()
        assertEquals(0x12, Color.red(background()))

        // Recreating rebuilds the activity, so the dark value sampled next has to come from the
        // stored mode rather than from the old activity's state.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertEquals(0x12, Color.red(background()))
        // Finding the 版本 text shows that the settings screen itself is back after the recreate.
        compose.onNodeWithText("版本", substring = true).assertExists()
    }
}
