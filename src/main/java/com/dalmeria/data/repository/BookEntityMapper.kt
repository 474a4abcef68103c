/*
 * Converts a stored bookshelf row into a domain MediaItem, using itemId as id and NOVEL when the
 * type string is unrecognized.
 */
package com.dalmeria.data.repository

import com.dalmeria.data.model.BookEntity
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType

fun BookEntity.toDomain() = MediaItem(
    id = itemId,
    title = title,
    cover = cover,
    author = author,
    desc = desc,
    type = SourceType.fromString(type) ?: SourceType.NOVEL,
    detailUrl = detailUrl,
    sourceId = sourceId
)
