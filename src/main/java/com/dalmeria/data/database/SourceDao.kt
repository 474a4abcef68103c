/*
 * Room DAO for content sources keyed by id. It offers a live Flow and one-shot lists, both
 * newest-created first, plus upsert, delete and a single-column enable toggle.
 */
package com.dalmeria.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalmeria.data.model.SourceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SourceDao {
    /**
     * The Flow re-queries and emits whenever the sources table changes.
     */
    @Query("SELECT * FROM sources ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<SourceEntity>>

    @Query("SELECT * FROM sources ORDER BY createdAt DESC")
    suspend fun getAll(): List<SourceEntity>

    @Query("SELECT * FROM sources WHERE id = :id")
    suspend fun getById(id: String): SourceEntity?

    @Query("SELECT * FROM sources WHERE type = :type ORDER BY createdAt DESC")
    suspend fun getByType(type: String): List<SourceEntity>

    /**
     * An existing row with the same key is replaced whole, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(source: SourceEntity)

    @Delete
    suspend fun delete(source: SourceEntity)

    @Query("DELETE FROM sources WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Only isEnabled changes; an unknown id updates nothing and raises no error.
     */
    @Query("UPDATE sources SET isEnabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: String, enabled: Boolean)
}
