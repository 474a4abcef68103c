/*
 * Builds the comic search destination: it gets a ComicSearchViewModel made from the container's
 * content repository and preferences manager. Item clicks navigate to that item's comic detail
 * route, and back pops the stack.
 */
package com.dalmeria.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.comic.ComicSearchScreen
import com.dalmeria.ui.screens.comic.ComicSearchViewModel

internal class ComicSearchDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val factory = NovelViewModelFactory(container) {
            ComicSearchViewModel(it.contentRepository, it.preferencesManager)
        }
        // viewModel() returns the instance already stored for the current owner, so the factory
        // lambda runs only when none exists yet.
        val viewModel: ComicSearchViewModel = viewModel(factory = factory)
        ComicSearchScreen(
            viewModel = viewModel,
            onItemClick = { item -> navController.navigate(Routes.comicDetail(item)) },
            onBack = { navController.popBackStack() },
        )
    }
}
