/*
 * Composable for the source import route, pairing SourceImportScreen with a SourceManageViewModel
 * and popping the back stack on back.
 */
package com.dalmeria.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.dalmeria.data.repository.SourceRepositoryImpl
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.source.SourceImportScreen
import com.dalmeria.ui.screens.source.SourceManageViewModel

/** Route "source_import": the view model is built as SourceManageComposable builds it. */
@Composable
fun sourceImportScreen(container: AppContainer, navController: NavHostController) {
    val viewModel: SourceManageViewModel = viewModel(
        factory = NovelViewModelFactory(container) {
            // The safe cast passes null when the container's sourceRepository is not a
            // SourceRepositoryImpl; the view model still gets the same repository through its
            // interface.
            SourceManageViewModel(
                sourceRepository = it.sourceRepository,
                sourceRepositoryImpl = it.sourceRepository as? SourceRepositoryImpl,
            )
        }
    )
    SourceImportScreen(viewModel = viewModel, onBack = { navController.popBackStack() })
}
