package com.dalmeria.domain.repository

/** A cached book: its cached chapters grouped, with their count, total size and last cache time. */
data class BookCacheSummary(
    val sourceId: String,
    val itemId: String,
    val itemTitle: String,
    val itemType: String,
    val chapterCount: Int,
    val totalSize: Long,
    val lastCachedAt: Long
)
