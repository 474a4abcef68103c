package com.dalmeria.domain.repository

import com.dalmeria.domain.model.SourceAdapter
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType

/**
 * 书源仓库：导入、查询、启用/删除书源，并提供 SourceAdapter
 */
interface SourceRepository {
    /**
     * Parses raw source text, with an optional fileName, and returns the sources it yields.
     */
    suspend fun importSource(rawContent: String, fileName: String? = null): List<SourceInfo>

    suspend fun getSourcesByType(type: SourceType): List<SourceInfo>

    suspend fun getAllSources(): List<SourceInfo>

    suspend fun deleteSource(sourceId: String)

    suspend fun setSourceEnabled(sourceId: String, enabled: Boolean)

    /**
     * Adapter for the source with this id, or null when no such source is registered.
     */
    suspend fun getAdapter(sourceId: String): SourceAdapter?
}
