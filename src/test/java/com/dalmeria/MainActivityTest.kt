/*
 * Launches MainActivity under Robolectric with native graphics on a fixed 411 by 891 dp xxhdpi
 * screen. It checks that the app title and a 小说 node are displayed, then writes the decor view as
 * a PNG to target/screenshots/home.png. The stub site is started before each test and stopped
 * after it.
 */
package com.dalmeria

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.core.view.drawToBitmap
import com.dalmeria.stubs.StubSite
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start: MainActivity under Robolectric with the stub site running shows the home screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var site: StubSite

    @Before fun startSite() { site = StubSite.start() }
    @After fun stopSite() { site.stop() }

    @Test fun startsOnHomeAndWritesAPicture() {
        compose.onNodeWithText("磊毛阅读").assertIsDisplayed()
        // The text can match more than one node, and onNodeWithText fails on several matches, so
        // the first match is taken.
        compose.onAllNodesWithText("小说")[0].assertIsDisplayed()
        val out = File("target/screenshots/home.png").apply { parentFile?.mkdirs() }
        out.outputStream().use {
            // For PNG the quality of 100 has no effect, since the format is lossless.
            compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
