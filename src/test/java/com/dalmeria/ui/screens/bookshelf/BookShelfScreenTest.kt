/*
 * Drives the bookshelf screen through MainActivity. Two works go on the shelf through the
 * repository, then the user opens 书架, long-presses one title to start selection, taps the other to
 * add it, and removes both with the batch action. The test ends only when the empty-shelf text
 * shows and the repository's shelf flow is empty, so both the UI and storage are checked.
 */
package com.dalmeria.ui.screens.bookshelf

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.dalmeria.MainActivity
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.ui.screens.MediaTestSupport.awaitThat
import com.dalmeria.ui.screens.MediaTestSupport.container
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookShelfScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun longPressSelectsAndBatchRemoveEmptiesTheShelf() {
        val books = container.bookRepository
        runBlocking {
            books.addToBookshelf(MediaItem(id = "a", title = "青山行记", type = SourceType.NOVEL, sourceId = "s"))
            books.addToBookshelf(MediaItem(id = "b", title = "星海旅人", type = SourceType.COMIC, sourceId = "s"))
        }
        compose.onNodeWithContentDescription("书架").performClick()
        // The shelf list fills after navigation, so this waits for the second work to appear
        // before any gesture.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("星海旅人")).fetchSemanticsNodes().isNotEmpty() }
        // A long press starts selection mode. Once selection is active, the plain click on 星海旅人
        // adds it to the selection instead of opening it.
        compose.onNodeWithText("青山行记").performTouchInput { longClick() }
        compose.onNodeWithText("已选 1 本").assertExists()
        compose.onNodeWithText("星海旅人").performClick()
        compose.onNodeWithText("已选 2 本").assertExists()
        compose.onNodeWithContentDescription("批量移除").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("书架空空如也")).fetchSemanticsNodes().isNotEmpty() }
        // The empty-state text alone does not prove that storage changed, so the repository's flow
        // is polled as well.
        awaitThat("shelf emptied") { runBlocking { books.observeBookshelf().first() }.isEmpty() }
    }
}
