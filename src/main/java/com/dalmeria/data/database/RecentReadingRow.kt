package com.dalmeria.data.database

/**
 * “继续阅读”SQL 查询结果行（仅用于查询投影，不带 @Entity）。
 * 合并阅读进度与书籍信息。
 */
data class RecentReadingRow(
    val sourceId: String,
    val itemId: String,
    val chapterTitle: String,
    val chapterIndex: Int,
    val totalChapter: Int,
    val updatedAt: Long,
    // 来自 books 的展示字段（左连接，可能为 null）
    val title: String?,
    val cover: String?,
    val author: String?,
    val type: String?,
    val detailUrl: String?
)
