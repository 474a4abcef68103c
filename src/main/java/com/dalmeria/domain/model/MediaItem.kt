package com.dalmeria.domain.model

/**
 * 媒体条目
 */
data class MediaItem(
    val id: String,
    val title: String,
    val cover: String? = null,
    val author: String? = null,
    val desc: String? = null,
    val type: SourceType,
    /** 详情页 URL */
    val detailUrl: String = id,
    val sourceId: String = "",
    val sourceName: String = "",
    /** 额外数据 */
    val extras: Map<String, String> = emptyMap()
)
