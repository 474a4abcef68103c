/*
 * Media kinds a source can serve.
 */
package com.dalmeria.domain.model

enum class SourceType {
    NOVEL,
    COMIC,
    VIDEO;

    companion object {
        fun fromString(value: String?): SourceType? {
            // Input is lowercased and trimmed, then matched against English and Chinese aliases;
            // null or unknown text yields null.
            return when (value?.lowercase()?.trim()) {
                "novel", "book", "小说" -> NOVEL
                "comic", "manga", "漫画", "manhua" -> COMIC
                "video", "anime", "tv", "movie", "视频" -> VIDEO
                else -> null
            }
        }
    }
}
