/*
 * Shows the detail screen for an item decoded from the route and turns its callbacks into
 * navigation. A chapter click stores the view model's chapter list in NavCache before routing to
 * the reader, because the reader reads its chapters only from that cache. A target click runs
 * NovelOpenLauncher in a coroutine to resume saved progress. Candidate and author clicks open
 * another detail screen or a search by author.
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
import com.dalmeria.ui.screens.novel.NovelDetailScreen
import com.dalmeria.ui.screens.novel.NovelDetailViewModel
import kotlinx.coroutines.launch

internal class NovelDetailDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val encoded = entry.arguments?.getString("item").orEmpty()
        val item = NavArgs.decodeItem(encoded)
        val factory = NovelViewModelFactory(container) {
            NovelDetailViewModel(it.contentRepository, it.bookRepository, it.downloadManager)
        }
        val viewModel: NovelDetailViewModel = viewModel(factory = factory)
        // This local scope shadows the scope parameter, and its launches are cancelled when this
        // destination leaves the composition.
        val scope = rememberCoroutineScope()
        // The chapter list is read when the click happens, so the reader gets whatever the view
        // model has loaded by then. NovelOpenLauncher is a suspend (CoroutineScope) -> Unit, so it
        // is passed directly as the launch block.
        NovelDetailScreen(
            viewModel = viewModel,
            target = item,
            onChapterClick = { chapter ->
                // Reader gets the same chapter list — put it in cache.
                val chapters = viewModel.chapters.value
                NavCache.putChapters(item, chapters)
                navController.navigate(Routes.dalmeRia(item, chapter.index))
            },
            onTargetClick = { target ->
                // Open the reader at the saved chapter of this source.
                scope.launch(block = NovelOpenLauncher(target, navController, container))
            },
            onCandidateClick = { candidate ->
                // Open the candidate's own NovelDetailScreen, not the reader directly.
                navController.navigate(Routes.novelDetail(candidate))
            },
            onBack = { navController.popBackStack() },
            onAuthorClick = { author ->
                navController.navigate(Routes.novelSearch(author))
            },
        )
    }
}
