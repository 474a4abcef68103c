/*
 * Converts a stored source row into the domain SourceInfo. It turns the stored strings back into
 * enums and fills in a category when none was stored.
 */
package com.dalmeria.data.repository

import com.dalmeria.data.model.SourceEntity
import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType
import com.dalmeria.source.category.SourceCategory

/**
 * Unknown type strings fall back to NOVEL, and any format other than "js" or "legado" becomes
 * JSON.
 */
fun SourceEntity.toDomain() = SourceInfo(
    id = id,
    name = name,
    type = SourceType.fromString(type) ?: SourceType.NOVEL,
    version = version,
    author = author,
    desc = desc,
    baseUrl = baseUrl,
    format = when (format) {
        "js" -> SourceFormat.JS
        "legado" -> SourceFormat.LEGADO
        else -> SourceFormat.JSON
    },
    enabled = enabled,
    category = if (category.isBlank()) {
        // A blank stored category is derived by classifying a temporary SourceInfo built from the
        // row's identifying fields.
        SourceCategory.classify(
            SourceInfo(
                id = id,
                name = name,
                type = SourceType.fromString(type) ?: SourceType.NOVEL,
                author = author,
                desc = desc,
                baseUrl = baseUrl
            )
        )
    } else category
)
