/*
 * Shows a video's detail screen for the item decoded from the "item" argument, using a
 * VideoDetailViewModel built from content, book and download services. Tapping an episode stores
 * the view model's current episode list in NavCache under that item and then navigates to the
 * player, which reads the list back from the same cache.
 */
package com.dalmeria.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.video.VideoDetailScreen
import com.dalmeria.ui.screens.video.VideoDetailViewModel

internal class VideoDetailComposable(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument reaches decodeItem as an empty string, not as null.
        val item = NavArgs.decodeItem(backStackEntry.arguments?.getString("item") ?: "")
        val viewModel: VideoDetailViewModel = viewModel(
            factory = NovelViewModelFactory(container) {
                VideoDetailViewModel(it.contentRepository, it.bookRepository, it.downloadManager)
            }
        )
        // The player treats episode.index as a position in the cached list, so index 2 selects the
        // third cached entry.
        VideoDetailScreen(
            viewModel = viewModel,
            item = item,
            onEpisodeClick = { episode ->
                // Hand the episode list to the player screen through the cache
                val episodes = viewModel.episodes.value
                NavCache.putChapters(item, episodes)
                navController.navigate(
                    Routes.videoPlayer(item, episode.index)
                )
            },
            onBack = { navController.popBackStack() },
        )
    }
}
