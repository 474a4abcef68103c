/*
 * Forwards each search state from a collected flow into the view model's state, replacing the
 * previous value.
 */
package com.dalmeria.ui.screens.novel

import com.dalmeria.domain.model.SearchState

import kotlinx.coroutines.flow.FlowCollector

/**
 * 搜索状态收集器
 *
 * 将收集到的搜索状态写入 ViewModel 的状态流
 */
internal class SearchStateCollector<T>(
    private val viewModel: MediaSearchViewModel
) : FlowCollector<SearchState> {

    override suspend fun emit(value: SearchState) {
        viewModel._state.value = value
    }
}
