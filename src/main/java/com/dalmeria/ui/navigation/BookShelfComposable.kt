/*
 * Builds the bookshelf destination. A factory creates a BookShelfViewModel from the container's
 * repositories. The screen gets an onOpen callback that first stores the item's chapter list in
 * NavCache, then navigates by the item's type. It goes to the reader route when a chapter is given
 * and the list is nonempty, and to the detail route otherwise. Back pops the stack.
 */
package com.dalmeria.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.bookshelf.BookShelfScreen
import com.dalmeria.ui.screens.bookshelf.BookShelfViewModel

internal class BookShelfComposable(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val factory = NovelViewModelFactory(container) { c ->
            BookShelfViewModel(
                bookRepository = c.bookRepository,
                progressRepository = c.progressRepository,
                contentRepository = c.contentRepository
            )
        }
        // viewModel() reuses the instance already stored for the current owner, so the factory
        // lambda only runs when none exists yet.
        val viewModel: BookShelfViewModel = viewModel(factory = factory)
        // Opens the reader at the given chapter, or the detail page when there is none
        val onOpen: (MediaItem, List<ChapterItem>, ChapterItem?) -> Unit = { item, chapters, chapter ->
            NavCache.putChapters(item, chapters)
            val index = (chapter?.index ?: 0).coerceAtLeast(0)
            if (chapters.isNotEmpty() && chapter != null) {
                when (item.type) {
                    SourceType.NOVEL -> navController.navigate(Routes.dalmeRia(item, index))
                    SourceType.COMIC -> navController.navigate(Routes.comicReader(item, index))
                    SourceType.VIDEO -> navController.navigate(Routes.videoPlayer(item, index))
                }
            } else {
                // This branch is also taken when a chapter is given but the chapter list is empty.
                when (item.type) {
                    SourceType.NOVEL -> navController.navigate(Routes.novelDetail(item))
                    SourceType.COMIC -> navController.navigate(Routes.comicDetail(item))
                    SourceType.VIDEO -> navController.navigate(Routes.videoDetail(item))
                }
            }
        }
        BookShelfScreen(
            viewModel = viewModel,
            onOpen = onOpen,
            onBack = { navController.popBackStack() }
        )
    }
}
