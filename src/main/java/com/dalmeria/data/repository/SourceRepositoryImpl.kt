package com.dalmeria.data.repository

import com.dalmeria.data.database.SourceDao
import com.dalmeria.data.model.SourceEntity
import com.dalmeria.domain.model.SourceAdapter
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.SourceRepository
import com.dalmeria.source.manager.SourceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class SourceRepositoryImpl(
    private val sourceManager: SourceManager,
    private val sourceDao: SourceDao
) : SourceRepository {

    override suspend fun getAllSources(): List<SourceInfo> =
        sourceManager.getAllSources()

    override suspend fun getSourcesByType(type: SourceType): List<SourceInfo> =
        sourceManager.getSourcesByType(type)

    /** Reactive stream of all persisted sources. */
    fun observeSources(): Flow<List<SourceInfo>> =
        sourceDao.observeAll().map { entities -> entities.map { it.toDomain() } }

    override suspend fun importSource(rawContent: String, fileName: String?): List<SourceInfo> {
        return withContext(Dispatchers.IO) {
            val results = sourceManager.importSource(rawContent, fileName)
            results.forEach { (info, content) ->
                sourceDao.insert(
                    SourceEntity(
                        id = info.id,
                        name = info.name,
                        type = info.type.name.lowercase(),
                        version = info.version,
                        author = info.author,
                        desc = info.desc,
                        baseUrl = info.baseUrl,
                        format = info.format.name.lowercase(),
                        rawContent = content,
                        enabled = info.enabled,
                        category = info.category
                    )
                )
            }
            // Only the SourceInfo half of each pair is returned; the raw content is kept only in
            // the database.
            results.map { it.info }
        }
    }

    override suspend fun deleteSource(sourceId: String) {
        sourceManager.unregisterSource(sourceId)
        sourceDao.deleteById(sourceId)
    }

    override suspend fun setSourceEnabled(sourceId: String, enabled: Boolean) {
        sourceManager.setSourceEnabled(sourceId, enabled)
        sourceDao.setEnabled(sourceId, enabled)
    }

    override suspend fun getAdapter(sourceId: String): SourceAdapter? =
        sourceManager.getAdapter(sourceId)

    /**
     * Restore all persisted sources into the SourceManager.
     */
    suspend fun restoreSources() {
        for (entity in sourceDao.getAll()) {
            if (sourceManager.getAdapter(entity.id) != null) continue // already loaded
            // Failures are caught per entity, so one row that cannot be parsed does not stop the
            // rest from loading.
            runCatching {
                // The file name is rebuilt from the id and the stored format, so id "abc" with
                // format "js" gives "abc.js". The stored enabled flag is applied after the import.
                sourceManager.importSource(entity.rawContent, "${entity.id}.${entity.format}")
                sourceManager.setSourceEnabled(entity.id, entity.enabled)
            }
        }
    }
}
