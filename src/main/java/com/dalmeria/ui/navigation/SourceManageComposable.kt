/*
 * Shows the source-management screen. invoke gets a SourceManageViewModel built from the
 * container's source repository, then renders SourceManageScreen with callbacks that push the
 * "source_import" route or pop the back stack.
 */
package com.dalmeria.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalmeria.data.repository.SourceRepositoryImpl
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.source.SourceManageScreen
import com.dalmeria.ui.screens.source.SourceManageViewModel

internal class SourceManageComposable(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // viewModel() returns the instance already held by the current ViewModelStoreOwner, so
        // this factory runs only when that instance is first created, not on each recomposition.
        val viewModel: SourceManageViewModel = viewModel(
            factory = NovelViewModelFactory(container) {
                // sourceRepositoryImpl is sourceRepository cast to SourceRepositoryImpl, and is null for any
                // other implementation the container supplies.
                SourceManageViewModel(
                    sourceRepository = it.sourceRepository,
                    sourceRepositoryImpl = it.sourceRepository as? SourceRepositoryImpl,
                )
            }
        )
        // Popping back from "source_import" returns here, because that route is pushed on top of
        // this entry.
        SourceManageScreen(
            viewModel = viewModel,
            onImport = { navController.navigate("source_import") },
            onBack = { navController.popBackStack() },
        )
    }
}
