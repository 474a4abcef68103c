/*
 * Holds the home screen's recent-reading list as a StateFlow, filtered by an optional source type,
 * and finds the chapter to resume. setType and removeRecent both lead to refresh, which reloads in
 * viewModelScope and drops results whose type no longer matches. continueReading loads saved
 * progress and chapters, then passes the chosen chapter to a callback.
 */
package com.dalmeria.ui.screens.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.RecentReading
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.ContentRepository
import com.dalmeria.domain.repository.ProgressRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 首页 ViewModel：展示近期阅读记录，并按源类型筛选。
 */
class HomeViewModel(
    private val progressRepository: ProgressRepository,
    private val contentRepository: ContentRepository
) : ViewModel() {

    private val _recent = MutableStateFlow<List<RecentReading>>(emptyList())
    val recent: StateFlow<List<RecentReading>> = _recent.asStateFlow()

    /**
     * Read by refresh before launching and compared again when the load returns.
     */
    private var currentType: SourceType? = null

    init {
        refresh()
    }

    fun setType(type: SourceType?) {
        // Selecting the same type again starts no reload.
        if (currentType == type) return
        currentType = type
        refresh()
    }

    fun refresh() {
        // Captured before launching so the later check can notice a type switch made while
        // loading.
        val type = currentType
        viewModelScope.launch {
            // A failed load becomes an empty list, which clears the shown entries if the type
            // still matches.
            val list = runCatching {
                progressRepository.recentReadings(type)
            }.getOrDefault(emptyList())
            // 切换类型后才返回的旧请求不覆盖当前类型的列表
            if (type == currentType) _recent.value = list
        }
    }

    /** 从首页删除一条继续阅读进度记录。 */
    fun removeRecent(item: RecentReading) {
        viewModelScope.launch {
            // A failed removal is ignored; the list is reloaded either way.
            runCatching { progressRepository.removeProgress(item.sourceId, item.itemId) }
            refresh()
        }
    }

    /**
     * 一键续读：加载章节列表并找出要续读的那一章。
     * 优先按保存的 [com.dalmeria.domain.repository.ReadingProgress.chapterUrl] 定位，兜底按 chapterIndex。
     * 完成后回调 (chapters, target)；章节列表为空时回调 (空列表, null)。
     */
    fun continueReading(item: RecentReading, onReady: (List<ChapterItem>, ChapterItem?) -> Unit) {
        viewModelScope.launch {
            val mediaItem = MediaItem(
                id = item.itemId,
                title = item.title,
                cover = item.cover,
                type = item.type,
                detailUrl = item.detailUrl,
                sourceId = item.sourceId
            )
            // Unlike the chapter load, an exception here is not caught, so onReady is not called.
            val saved = progressRepository.getProgress(item.sourceId, item.itemId)
            val chapters = runCatching { contentRepository.chapterList(mediaItem) }.getOrDefault(emptyList())
            if (chapters.isEmpty()) {
                onReady(emptyList(), null)
                return@launch
            }
            // 依次按保存的章节 URL、保存的章节序号、记录中的章节序号定位，均未命中时取第一章
            val target = saved?.let { p -> chapters.find { it.url == p.chapterUrl } }
                ?: saved?.chapterIndex?.let { idx -> chapters.find { it.index == idx } }
                ?: chapters.getOrElse(item.chapterIndex) { chapters.first() }
            // Example: four chapters, no saved progress, item.chapterIndex 5; position 5 is out of
            // range, so target is the first chapter.
            onReady(chapters, target)
        }
    }
}
