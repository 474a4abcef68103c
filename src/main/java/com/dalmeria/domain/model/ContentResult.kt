/*
 * Carries loaded content as novel text, a list of comic image URLs, or a video URL with its
 * request headers.
 */
package com.dalmeria.domain.model

/**
 * 内容结果
 */
data class ContentResult(
    val novelText: String? = null,
    val comicImages: List<String>? = null,
    val videoUrl: String? = null,
    val videoHeaders: Map<String, String> = emptyMap()
) {
    /**
     * Each factory fills only one kind of content and leaves the rest at their null or empty
     * defaults.
     */
    companion object {
        fun novel(text: String) = ContentResult(novelText = text)
        fun comic(images: List<String>) = ContentResult(comicImages = images)
        fun video(url: String, headers: Map<String, String> = emptyMap()) =
            ContentResult(videoUrl = url, videoHeaders = headers)
    }
}
