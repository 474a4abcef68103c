/*
 * Comic search is the shared MediaSearchViewModel and MediaSearchScreen fixed to SourceType.COMIC,
 * with results shown by GroupedSearchResults.
 */
package com.dalmeria.ui.screens.comic

import androidx.compose.runtime.Composable
import com.dalmeria.core.preferences.PreferencesManager
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.ContentRepository
import com.dalmeria.ui.components.GroupedSearchResults
import com.dalmeria.ui.screens.novel.MediaSearchScreen
import com.dalmeria.ui.screens.novel.MediaSearchViewModel

/** 漫画搜索：漫画源跨源搜索，历史独立。 */
class ComicSearchViewModel(
    contentRepository: ContentRepository,
    preferencesManager: PreferencesManager,
) : MediaSearchViewModel(contentRepository, preferencesManager, SourceType.COMIC)

/** 漫画搜索页：点击结果打开漫画详情。 */
@Composable
fun ComicSearchScreen(viewModel: ComicSearchViewModel, onItemClick: (MediaItem) -> Unit, onBack: () -> Unit) {
    /**
     * Passing onRead = null leaves onItemClick as the only result handler supplied here.
     */
    MediaSearchScreen("搜索漫画", viewModel, onBack) { state, hint ->
        GroupedSearchResults(state.results, hint, onItemClick, onRead = null)
    }
}
