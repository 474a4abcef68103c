/*
 * One entry of reading history: the source and item, plus the chapter reached and when it was
 * updated.
 */
package com.dalmeria.domain.model

/**
 * detailUrl defaults to itemId when no separate detail address is given.
 */
data class RecentReading(
    val sourceId: String,
    val itemId: String,
    val title: String,
    val cover: String? = null,
    val author: String? = null,
    val type: SourceType,
    val detailUrl: String = itemId,
    val chapterTitle: String,
    val chapterIndex: Int = 0,
    val totalChapter: Int = 0,
    val updatedAt: Long = 0
)
