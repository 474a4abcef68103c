/*
 * Holds a chapter's id, title, url and index, plus the id of the source it came from.
 */
package com.dalmeria.domain.model

data class ChapterItem(
    val id: String,
    val title: String,
    val url: String,
    val index: Int = 0,
    val sourceId: String = ""
)
