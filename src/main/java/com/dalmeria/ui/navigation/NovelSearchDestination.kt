package com.dalmeria.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.novel.NovelSearchScreen
import com.dalmeria.ui.screens.novel.NovelSearchViewModel
import kotlinx.coroutines.launch

internal class NovelSearchDestination(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // The factory runs only when this entry has no NovelSearchViewModel yet.
        val viewModel = viewModel<NovelSearchViewModel>(
            factory = NovelViewModelFactory(container) {
                NovelSearchViewModel(
                    contentRepository = it.contentRepository,
                    preferencesManager = it.preferencesManager,
                    bookRepository = it.bookRepository
                )
            }
        )

        // Work launched here is cancelled when this destination leaves composition.
        val scope = rememberCoroutineScope()
        // A missing bundle or argument becomes an empty string rather than null.
        val initialKeyword = backStackEntry.arguments?.getString("keyword").orEmpty()
        // Keyed on the keyword, so recomposition does not repeat the search; it runs again only
        // when the argument changes, and is cancelled when this content leaves composition.
        LaunchedEffect(initialKeyword) {
            launchInitialSearch(initialKeyword, viewModel)
        }

        NovelSearchScreen(
            viewModel = viewModel,
            onNovelSelected = { item ->
                navController.navigate(Routes.novelDetail(item))
            },
            onNovelAction = { item ->
                scope.launch {
                    NovelOpenLauncher(item, navController, container)(this)
                }
            },
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }
}

/**
 * Starts the search the route brings (an author from the detail page), unless this view model has
 * already searched: the effect runs again when the screen comes back from a detail page, and must
 * not replace the results the user has by then.
 */
internal suspend fun launchInitialSearch(keyword: String, viewModel: NovelSearchViewModel) {
    if (keyword.isNotBlank() && !viewModel.state.value.hasSearched) viewModel.search(keyword)
}
