/*
 * Aggregates search, detail, chapter-list and content lookups across the sources that
 * SourceManager provides, running the work on the IO dispatcher. Each enabled source of a type is
 * resolved to an adapter, and sources with no adapter are dropped. searchWithProgress starts every
 * adapter search concurrently under a semaphore and funnels tagged results through a channel. It
 * emits a ranked SearchState after each source reports and a final completed state at the end. The
 * single-item methods route by sourceId and fall back to a neutral value when the adapter is
 * missing or throws.
 */
package com.dalmeria.data.repository

import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.ContentResult
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SearchState
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.ContentRepository
import com.dalmeria.source.manager.SourceManager
import com.dalmeria.source.search.FuzzyMatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 内容仓库实现：编排 SourceManager 获取的适配器完成跨源聚合。
 * - search: 按类型聚合所有启用源结果（逐源顺序执行，单源异常忽略）
 * - searchWithProgress: Flow 流式返回搜索结果（全源并发 + 模糊匹配排序 + 进度状态）
 * - detail/chapterList/content: 按 sourceId 路由到对应适配器
 */
class ContentRepositoryImpl(
    private val sourceManager: SourceManager
) : ContentRepository {

    /**
     * Sources are queried one after another, so results keep source order. An adapter that throws
     * contributes nothing rather than failing the whole call.
     */
    override suspend fun search(type: SourceType, keyword: String, page: Int): List<MediaItem> =
        withContext(Dispatchers.IO) {
            sourceManager.getEnabledSourcesByType(type)
                .mapNotNull { sourceManager.getAdapter(it.id) }
                .mapNotNull { adapter ->
                    try { adapter.search(keyword, page) } catch (e: Throwable) { null }
                }
                .flatten()
        }

    override fun searchWithProgress(
        type: SourceType,
        keyword: String,
        page: Int,
        concurrency: Int,
        fuzzyEnabled: Boolean
    ): Flow<SearchState> = flow {
        // Keeps each source paired with its adapter so the source name is available for tagging.
        // Sources without an adapter are left out of total.
        val adapters = sourceManager.getEnabledSourcesByType(type)
            .mapNotNull { src -> sourceManager.getAdapter(src.id)?.let { src to it } }
        val total = adapters.size
        // 初始状态
        emit(
            SearchState(
                searchedCount = 0,
                totalCount = total,
                currentSource = "",
                isSearching = true,
                hasSearched = true,
                fuzzyEnabled = fuzzyEnabled
            )
        )
        // With no usable source, a second state with isSearching false follows the initial one
        // straight away, so collectors still see the search finish.
        if (total == 0) {
            emit(
                SearchState(
                    searchedCount = 0,
                    totalCount = 0,
                    currentSource = "",
                    isSearching = false,
                    hasSearched = true,
                    fuzzyEnabled = fuzzyEnabled
                )
            )
            return@flow
        }

        // The permit count is clamped, so 0 becomes 1 and 100 becomes 32.
        val sem = Semaphore(concurrency.coerceIn(1, 32))
        // Holds results from all sources in arrival order; only the collecting loop below adds to
        // it.
        val accumulated = mutableListOf<MediaItem>()

        // The async searches run as children of this scope, so the loop can emit while they run,
        // and the scope waits for all of them before the final state is emitted.
        coroutineScope {
            // 通道收集各源结果
            val ch = Channel<Pair<String, List<MediaItem>>>(total.coerceAtLeast(1))
            // 并发发起所有源的搜索任务
            val jobs = adapters.map { (src, adapter) ->
                async {
                    sem.withPermit {
                        // A failing source yields an empty list, so it still sends a message and
                        // counts toward total.
                        val list = try { adapter.search(keyword, page) } catch (e: Throwable) { emptyList() }
                        // 搜索结果标注源名称
                        val tagged = list.map { item ->
                            item.copy(sourceName = item.sourceName.ifBlank { src.name })
                        }
                        // The channel capacity is total and each job sends one message, so the
                        // buffer can hold every message even if the loop has not read any yet.
                        ch.trySend(src.name to tagged)
                    }
                }
            }
            // 逐源结果汇入后立即推送状态，累计结果按当前启用的匹配模式排序
            var completed = 0
            // Each iteration suspends until the next source finishes. Because the channel is
            // closed only after the loop, the break below is what ends it.
            for ((srcName, list) in ch) {
                if (list.isNotEmpty()) accumulated.addAll(list)
                // Empty lists still advance the counter. With 3 sources, the emitted states report
                // 1/3, 2/3 and 3/3, and isSearching turns false on the third.
                completed++
                emit(
                    SearchState(
                        results = applyRank(fuzzyEnabled, keyword, accumulated.toList()),
                        searchedCount = completed,
                        totalCount = total,
                        currentSource = srcName,
                        isSearching = completed < total,
                        hasSearched = true,
                        fuzzyEnabled = fuzzyEnabled
                    )
                )
                // Without this break the loop would wait on the still-open channel indefinitely.
                if (completed >= total) break
            }
            // Every job has already sent by the time the loop exits, so this only joins them
            // before the channel is closed.
            jobs.forEach { it.await() }
            ch.close()
        }

        // 最终状态：确保搜索完成
        emit(
            SearchState(
                results = applyRank(fuzzyEnabled, keyword, accumulated.toList()),
                searchedCount = total,
                totalCount = total,
                currentSource = "",
                isSearching = false,
                hasSearched = true,
                fuzzyEnabled = fuzzyEnabled
            )
        )
    }.flowOn(Dispatchers.IO)

    /** 根据当前勾选的匹配方式应用排序：模糊启用走模糊评分，否则走精确匹配排前 */
    private fun applyRank(fuzzyEnabled: Boolean, keyword: String, items: List<MediaItem>): List<MediaItem> =
        if (fuzzyEnabled) FuzzyMatch.rank(items, keyword) else FuzzyMatch.exactRank(items, keyword)

    override suspend fun detail(item: MediaItem): MediaItem =
        withContext(Dispatchers.IO) {
            // Returns the item unchanged when no adapter is registered for its sourceId, and also
            // when the adapter throws.
            val adapter = sourceManager.getAdapter(item.sourceId) ?: return@withContext item
            try {
                adapter.detail(item)
            } catch (e: Throwable) {
                item
            }
        }

    override suspend fun chapterList(item: MediaItem): List<ChapterItem> =
        withContext(Dispatchers.IO) {
            // A missing adapter or a thrown error both give an empty chapter list.
            val adapter = sourceManager.getAdapter(item.sourceId) ?: return@withContext emptyList()
            try {
                adapter.chapterList(item)
            } catch (e: Throwable) {
                emptyList()
            }
        }

    override suspend fun content(chapter: ChapterItem): ContentResult =
        withContext(Dispatchers.IO) {
            // A missing adapter or a thrown error both give a default ContentResult.
            val adapter = sourceManager.getAdapter(chapter.sourceId) ?: return@withContext ContentResult()
            try {
                adapter.content(chapter)
            } catch (e: Throwable) {
                ContentResult()
            }
        }
}
