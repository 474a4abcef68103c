package com.dalmeria.data.database

/**
 * 缓存总览 SQL 聚合行（仅投影非内容字段；不带 @Entity）。
 */
data class BookCacheRow(
    val sourceId: String,
    val itemId: String,
    val itemTitle: String?,
    val itemType: String?,
    val chapterCount: Int,
    val totalSize: Long,
    val lastCachedAt: Long
)
