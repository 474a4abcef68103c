package com.dalmeria.ui.screens.novel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalmeria.core.preferences.PreferencesManager
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SearchState
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.BookRepository
import com.dalmeria.domain.repository.ContentRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 跨源搜索的公共部分（小说 / 漫画 / 视频共用）：按并发与模糊设置跑 searchWithProgress，
 * 维护输入框文字、搜索状态、本类型的搜索历史与模糊开关。
 */
abstract class MediaSearchViewModel(
    private val contentRepository: ContentRepository,
    private val preferencesManager: PreferencesManager,
    private val type: SourceType,
) : ViewModel() {

    internal val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    val history: StateFlow<List<String>> = preferencesManager.searchHistoryFlow(type)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val fuzzy: StateFlow<Boolean> = preferencesManager.fuzzySearchFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, PreferencesManager.DEFAULT_FUZZY_SEARCH)

    private var searchJob: Job? = null

    fun onQueryChange(text: String) {
        _query.value = text
        // 清空输入框即回到搜索历史
        if (text.isEmpty()) {
            searchJob?.cancel()
            _state.value = SearchState()
        }
    }

    /** 记入历史后发起搜索；新的搜索取消仍在进行的上一次。空白关键词忽略。 */
    fun search(keyword: String) {
        val kw = keyword.trim()
        if (kw.isEmpty()) return
        _query.value = kw
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            preferencesManager.addSearchHistory(type, kw)
            val concurrency = preferencesManager.searchConcurrencyFlow.first()
            val fuzzyEnabled = preferencesManager.fuzzySearchFlow.first()
            contentRepository.searchWithProgress(type, kw, 1, concurrency, fuzzyEnabled)
                .catch { e -> emit(_state.value.copy(isSearching = false, error = e.message ?: "搜索失败")) }
                .collect(SearchStateCollector<Unit>(this@MediaSearchViewModel))
        }
    }

    /** 切换匹配模式；已有搜索结果时按新模式重搜当前关键词。 */
    fun setFuzzy(enabled: Boolean) {
        viewModelScope.launch {
            preferencesManager.setFuzzySearch(enabled)
            if (_state.value.hasSearched) search(_query.value)
        }
    }

    fun removeHistory(keyword: String) {
        viewModelScope.launch { preferencesManager.removeSearchHistory(type, keyword) }
    }

    fun clearHistory() {
        viewModelScope.launch { preferencesManager.clearSearchHistory(type) }
    }
}

/** 小说搜索：在公共搜索之上提供书架状态（键为 "sourceId|id"）与加入 / 移出书架。 */
class NovelSearchViewModel(
    contentRepository: ContentRepository,
    preferencesManager: PreferencesManager,
    internal val bookRepository: BookRepository,
) : MediaSearchViewModel(contentRepository, preferencesManager, SourceType.NOVEL) {

    internal val shelfKeys: StateFlow<Set<String>> = bookRepository.observeBookshelfByType(SourceType.NOVEL)
        .map { books -> books.map { "${it.sourceId}|${it.id}" }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    fun toggleShelf(item: MediaItem) {
        viewModelScope.launch { toggleShelfEntry(item) }
    }
}
