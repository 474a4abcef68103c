/*
 * Builds the comic reader destination from the encoded item, the chapterIndex argument and the
 * chapter list a caller stored in NavCache under that item. It picks the chapter to show, then
 * creates a ComicReaderViewModel with content, progress and preference sources. Back pops the
 * stack.
 */
package com.dalmeria.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.comic.ComicReaderScreen
import com.dalmeria.ui.screens.comic.ComicReaderViewModel

internal class ComicReaderComposable(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val encodedItem = backStackEntry.arguments?.getString("item").orEmpty()
        val item = NavArgs.decodeItem(encodedItem)
        // Bundle.getInt gives 0 for a missing key, so the elvis only covers a null arguments
        // bundle.
        val chapterIndex = backStackEntry.arguments?.getInt("chapterIndex") ?: 0
        val chapters = NavCache.getChapters(item)
        // Falls back to the first chapter; nothing is shown without chapters
        val chapter = chapters.getOrNull(chapterIndex) ?: chapters.firstOrNull() ?: return
        val factory = NovelViewModelFactory(container) { c ->
            ComicReaderViewModel(
                contentRepository = c.contentRepository,
                progressRepository = c.progressRepository,
                preferences = c.preferencesManager
            )
        }
        val viewModel: ComicReaderViewModel = viewModel(factory = factory)
        // The screen receives the full list alongside the chosen chapter.
        ComicReaderScreen(
            viewModel = viewModel,
            item = item,
            chapters = chapters,
            chapter = chapter,
            onBack = { navController.popBackStack() }
        )
    }
}
