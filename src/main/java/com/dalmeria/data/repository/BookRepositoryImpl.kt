/*
 * Bridges the book DAO to the domain bookshelf, mapping rows to MediaItem on reads and MediaItem
 * to rows on writes. Rows are looked up by source id plus item id.
 */
package com.dalmeria.data.repository

import com.dalmeria.data.database.BookDao
import com.dalmeria.data.model.BookEntity
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.BookRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 书架仓储实现
 * 对应 BookDao，实现 BookRepository 接口
 */
class BookRepositoryImpl(
    private val bookDao: BookDao
) : BookRepository {

    override fun observeBookshelf(): Flow<List<MediaItem>> {
        return bookDao.observeAll().map { list -> list.map { it.toDomain() } }
    }

    override fun observeBookshelfByType(type: SourceType): Flow<List<MediaItem>> {
        // Filters by the lowercased enum name, the same form addToBookshelf stores, so NOVEL
        // becomes novel.
        return bookDao.observeByType(type.name.lowercase()).map { list -> list.map { it.toDomain() } }
    }

    override suspend fun isCollected(item: MediaItem): Boolean {
        // An item counts as collected when a row exists for its source id and item id.
        return bookDao.get(item.sourceId, item.id) != null
    }

    override suspend fun addToBookshelf(item: MediaItem) {
        bookDao.insert(
            BookEntity(
                sourceId = item.sourceId,
                itemId = item.id,
                title = item.title,
                cover = item.cover,
                author = item.author,
                desc = item.desc,
                type = item.type.name.lowercase(),
                detailUrl = item.detailUrl
            )
        )
    }

    override suspend fun removeFromBookshelf(item: MediaItem) {
        // Deletes by the same source id and item id pair used for lookup.
        bookDao.delete(item.sourceId, item.id)
    }
}
