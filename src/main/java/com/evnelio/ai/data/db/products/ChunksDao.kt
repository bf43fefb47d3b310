/*
 * Room DAO over the chunks table: it inserts chunks, counts and lists them by record, and sets
 * their ready and last flags. Queries returning Single or Completable run when subscribed. Those
 * returning Int or Long run at once and block the calling thread.
 */
package com.evnelio.ai.data.db.products

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.SkipQueryVerification
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface ChunksDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(chunk: Chunks) : Long

    @Query("SELECT * from chunks where id = :id")
    fun getChunkById(id: Long): Single<Chunks>

    @Query("SELECT count(id) from chunks where record_id = :id")
    fun getCountChunks(id: Long): Int

    @Query("SELECT * from $IS_READY_TABLE where $RECORD_ID = :id")
    fun getChunksList(id: Long) : Single<List<Chunks>>

    /**
     * Deletes every chunk whose record id differs from recId, keeping only that record's chunks.
     */
    @Query("DELETE FROM $IS_READY_TABLE where $RECORD_ID != :recId")
    fun deleteChunksNoUsed(recId: Long) : Completable

    /**
     * Room skips compile-time checking of this query against the schema.
     */
    @SkipQueryVerification
    @Query("SELECT $STATUS from $IS_READY_TABLE where $RECORD_ID = :recId")
    fun removeChunkList(recId: Long)  : Single<List<Chunks>>

    @Query("DELETE FROM $IS_READY_TABLE")
    fun clearChunks(): Completable

    @Query("UPDATE $IS_READY_TABLE SET $IS_READY_STATUS = 1 where $IS_READY_CHUNK_ID = :id")
    fun updateReadyStatus(id: Long) : Completable

    @Query("UPDATE $IS_READY_TABLE SET $IS_READY = 1 where $IS_READY_CHUNK_ID = :id")
    fun setFileReady(id: Long) : Completable

    @Query("SELECT count(id) from $IS_READY_TABLE where $IS_READY_CHUNK_ID = :id")
    fun getCountSendChunks(id: Long) : Int

    @Query("UPDATE $IS_READY_TABLE SET $IS_LAST_NUM = 1 where $IS_LAST_ID = :id")
    fun setLastChunk(id: Long) : Completable

    /**
     * Sets, in one statement, the three flags that setLastChunk, updateReadyStatus and
     * setFileReady set separately. Rows are matched by the same column that setLastChunk uses.
     */
    @Query("UPDATE $IS_READY_TABLE SET $IS_LAST_NUM = 1, $IS_READY_STATUS = 1, $IS_READY = 1 where $IS_LAST_ID = :id")
    fun updateAllChunks(id: Long): Completable
}
