/*
 * Builds the comic detail destination from the encoded "item" argument and a ComicDetailViewModel.
 * Both the chapter click and the read click lead to the comic reader route. Each first stores the
 * view model's current chapter list in NavCache under the item, because the reader takes its
 * chapters from there. The read click looks up saved progress in a composition-scoped coroutine
 * before choosing where to start.
 */
package com.dalmeria.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.comic.ComicDetailScreen
import com.dalmeria.ui.screens.comic.ComicDetailViewModel
import kotlinx.coroutines.launch

internal class ComicDetailComposable(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val encodedItem = backStackEntry.arguments?.getString("item").orEmpty()
        val item = NavArgs.decodeItem(encodedItem)
        val factory = NovelViewModelFactory(container) { c ->
            ComicDetailViewModel(
                contentRepository = c.contentRepository,
                bookRepository = c.bookRepository,
                downloadManager = c.downloadManager
            )
        }
        val viewModel: ComicDetailViewModel = viewModel(factory = factory)
        // This scope is cancelled when the destination leaves composition, which abandons a
        // progress lookup still in flight.
        val scope = rememberCoroutineScope()
        ComicDetailScreen(
            viewModel = viewModel,
            item = item,
            onChapterClick = { chapter ->
                val chapters = viewModel.chapters.value
                NavCache.putChapters(item, chapters)
                navController.navigate(Routes.comicReader(item, chapter.index))
            },
            onReadClick = {
                scope.launch {
                    // A failed progress lookup starts reading at the first chapter
                    val progress = runCatching {
                        container.progressRepository.getProgress(item.sourceId, item.id)
                    }.getOrNull()
                    // The chapter list is read after the lookup finishes, so it reflects whatever
                    // has loaded by then.
                    val chapters = viewModel.chapters.value
                    // This guard must come before the clamp below, because coerceIn(0, -1) would
                    // throw on an empty list.
                    if (chapters.isEmpty()) return@launch
                    NavCache.putChapters(item, chapters)
                    // Clamps the saved chapter into range. With 5 chapters, a saved index of 12
                    // becomes 4, and -1 becomes 0. When there is no progress, reading starts at 0.
                    val startIndex = progress?.chapterIndex?.coerceIn(0, chapters.size - 1) ?: 0
                    navController.navigate(Routes.comicReader(item, startIndex))
                }
            },
            onBack = { navController.popBackStack() }
        )
    }
}
