/*
 * Declares a bookshelf of media items. The shelf can be observed as a flow, either whole or
 * filtered to one source type, and suspend calls add an item, remove one, or check whether it is
 * shelved.
 */
package com.dalmeria.domain.repository

import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import kotlinx.coroutines.flow.Flow

interface BookRepository {
    fun observeBookshelf(): Flow<List<MediaItem>>
    fun observeBookshelfByType(type: SourceType): Flow<List<MediaItem>>
    suspend fun addToBookshelf(item: MediaItem)
    suspend fun removeFromBookshelf(item: MediaItem)
    suspend fun isCollected(item: MediaItem): Boolean
}
