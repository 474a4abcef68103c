package com.dalmeria.ui.navigation

import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.domain.model.MediaItem
import kotlinx.coroutines.CoroutineScope

/**
 * Navigates to the reader, restoring the saved reading position.
 *
 * Looks up [ReadingProgress] for [target], loads the chapter list (used to clamp the
 * starting chapter index), stores the list in NavCache and navigates to the reader.
 * Starts at the first chapter when there is no saved progress and does nothing when
 * the chapter list is empty or could not be loaded.
 */
internal class NovelOpenLauncher(
    private val target: MediaItem,
    private val navController: NavHostController,
    private val container: AppContainer,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val progress = runCatching {
            container.progressRepository.getProgress(target.sourceId, target.id)
        }.getOrNull()
        val chapters = runCatching { container.contentRepository.chapterList(target) }
            .getOrDefault(emptyList())
        // Return before coerceIn: on an empty list the range 0..-1 is invalid and coerceIn would
        // throw.
        if (chapters.isEmpty()) return
        NavCache.putChapters(target, chapters)
        // A saved index past the end is clamped to the last chapter, so index 12 with 10 chapters
        // starts at 9. Without progress it starts at 0.
        val startIndex = progress?.chapterIndex?.coerceIn(0, chapters.size - 1) ?: 0
        navController.navigate(Routes.dalmeRia(target, startIndex))
    }
}
