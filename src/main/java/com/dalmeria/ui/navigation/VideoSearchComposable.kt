/*
 * Shows the video search screen with a VideoSearchViewModel built from the content repository and
 * the preferences manager. Tapping a result pushes the detail route that Routes.videoDetail builds
 * for that item, and back pops this entry.
 */
package com.dalmeria.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.video.VideoSearchScreen
import com.dalmeria.ui.screens.video.VideoSearchViewModel

internal class VideoSearchComposable(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The factory runs only when the current ViewModelStoreOwner holds no VideoSearchViewModel
        // yet; later recompositions reuse that instance.
        val viewModel: VideoSearchViewModel = viewModel(
            factory = NovelViewModelFactory(container) {
                VideoSearchViewModel(it.contentRepository, it.preferencesManager)
            }
        )
        VideoSearchScreen(
            viewModel = viewModel,
            onItemClick = { item ->
                navController.navigate(Routes.videoDetail(item))
            },
            onBack = { navController.popBackStack() },
        )
    }
}
