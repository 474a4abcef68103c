package com.dalmeria.domain.repository

/**
 * Position within one item; numeric fields default to zero when not given.
 */
data class ReadingProgress(
    val chapterUrl: String,
    val chapterTitle: String,
    val chapterIndex: Int = 0,
    val textPosition: Int = 0,
    val playPositionMs: Long = 0L,
    val pageIndex: Int = 0,
    val updatedAt: Long = 0L,
    /** Total chapters as of this save; 0 when not known. */
    val totalChapter: Int = 0
)
