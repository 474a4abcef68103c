/*
 * Shows the player for the item in the "item" argument, using the episode list that NavCache holds
 * for that item. It picks the episode from "chapterIndex", creates a VideoPlayerViewModel from
 * content and progress repositories, and renders VideoPlayerScreen with the whole list and the
 * chosen episode.
 */
package com.dalmeria.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.video.VideoPlayerScreen
import com.dalmeria.ui.screens.video.VideoPlayerViewModel

internal class VideoPlayerComposable(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val item = NavArgs.decodeItem(backStackEntry.arguments?.getString("item") ?: "")
        // Bundle.getInt gives 0 for an absent key, and a null Bundle also falls back to 0, so both
        // cases start at the first position.
        val chapterIndex = backStackEntry.arguments?.getInt("chapterIndex") ?: 0
        // With three cached episodes, chapterIndex 5 makes getOrNull return null, so the first
        // episode is used instead.
        val episodes = NavCache.getChapters(item)
        // Fall back to the first episode; render nothing if the list is empty
        val currentEpisode = episodes.getOrNull(chapterIndex) ?: episodes.firstOrNull() ?: return
        // This line is reached only when an episode was found, so an empty list creates no view
        // model.
        val viewModel: VideoPlayerViewModel = viewModel(
            factory = NovelViewModelFactory(container) {
                VideoPlayerViewModel(it.contentRepository, it.progressRepository)
            }
        )
        VideoPlayerScreen(
            viewModel = viewModel,
            item = item,
            episodes = episodes,
            currentEpisode = currentEpisode,
            onBack = { navController.popBackStack() },
        )
    }
}
