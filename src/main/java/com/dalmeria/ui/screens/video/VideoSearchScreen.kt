/*
 * Gives video search its own view model by fixing MediaSearchViewModel to SourceType.VIDEO. The
 * screen reuses MediaSearchScreen and shows grouped results. onRead is passed as null, so a tap on
 * a result goes only to onItemClick.
 */
package com.dalmeria.ui.screens.video

import androidx.compose.runtime.Composable
import com.dalmeria.core.preferences.PreferencesManager
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.ContentRepository
import com.dalmeria.ui.components.GroupedSearchResults
import com.dalmeria.ui.screens.novel.MediaSearchScreen
import com.dalmeria.ui.screens.novel.MediaSearchViewModel

/** 视频搜索：视频源跨源搜索，历史独立。 */
class VideoSearchViewModel(
    contentRepository: ContentRepository,
    preferencesManager: PreferencesManager,
) : MediaSearchViewModel(contentRepository, preferencesManager, SourceType.VIDEO)

/** 视频搜索页：点击结果打开视频详情。 */
@Composable
fun VideoSearchScreen(viewModel: VideoSearchViewModel, onItemClick: (MediaItem) -> Unit, onBack: () -> Unit) {
    MediaSearchScreen("搜索视频", viewModel, onBack) { state, hint ->
        GroupedSearchResults(state.results, hint, onItemClick, onRead = null)
    }
}
