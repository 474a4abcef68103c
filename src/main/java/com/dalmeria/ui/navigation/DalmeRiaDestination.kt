/*
 * Opens the reader for the item encoded in the route and picks the chapter to start from. Chapters
 * come only from NavCache, which the callers fill before they navigate here. The screen gets a
 * view model built from four container dependencies.
 */
package com.dalmeria.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.novel.DalmeRiaScreen
import com.dalmeria.ui.screens.novel.DalmeRiaViewModel

internal class DalmeRiaDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val encoded = entry.arguments?.getString("item").orEmpty()
        val item = NavArgs.decodeItem(encoded)
        // Bundle.getInt yields 0 when the key is absent, so the fallback here matters only when
        // arguments itself is null.
        val startIndex = entry.arguments?.getInt("chapterIndex") ?: 0
        val chapters = NavCache.getChapters(item)
        // An out-of-range index falls back to the first chapter, so index 7 with five cached
        // chapters starts at chapter 0. With no cached chapters, nothing is composed.
        val startChapter = chapters.getOrNull(startIndex) ?: chapters.firstOrNull() ?: return
        val factory = NovelViewModelFactory(container) {
            DalmeRiaViewModel(it.contentRepository, it.progressRepository, it.preferencesManager, it.chapterCacheRepository)
        }
        val viewModel: DalmeRiaViewModel = viewModel(factory = factory)
        DalmeRiaScreen(
            viewModel = viewModel,
            target = item,
            chapters = chapters,
            startChapter = startChapter,
            onBack = { navController.popBackStack() },
        )
    }
}
