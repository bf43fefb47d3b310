/*
 * Declares Room queries over the records table: inserts, single-column updates of one row by id,
 * deletes, and reads by id, by page, by status with chunk counts, or by newest creation time. Each
 * Rx-typed query runs only when subscribed.
 */
package com.evnelio.ai.data.db.records

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.SkipQueryVerification
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

@Dao
interface RecordsDao {
    /**
     * On a primary-key clash the existing row is replaced; returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(record: Records): Long

    /**
     * Uses Room's default abort strategy, so a clashing id makes the Single fail instead of
     * replacing the row.
     */
    @Insert
    fun insertRecord(record: Records): Single<Long>

    @Query("UPDATE records set photo = :photo, sendPhoto = :sendPhoto where id = :id")
    fun updatePhoto(id: Long, sendPhoto: String, photo: String): Completable

    @Query("UPDATE records set qr = :qr, receipt  = :sendReceipt where id = :id")
    fun updateQr(id: Long, sendReceipt: String, qr: String): Completable

    @Query("UPDATE records set receipt = :receipt where id = :id")
    fun updateReceipt(id: Long, receipt: String): Completable

    @Query("UPDATE records set slot = :slot where id = :id")
    fun updateSlot(id: Long, slot: String): Completable

    /**
     * Adds one to the stored value, so calling it twice advances status by two.
     */
    @Query("UPDATE records set status = status + 1 where id = :id")
    fun updateStatus(id: Long): Completable

    @Query("UPDATE records set status = 5 where id = :id")
    fun updateStatusById(id: Long): Completable

    @Query("UPDATE records set cntChunks = :cntChunks, sendChunks = :sendChunks where id = :id")
    fun updateCountChunks(id: Long, cntChunks: Int, sendChunks: Int): Completable

    @Query("UPDATE records set rec_length = :length where id = :id")
    fun updateRecLength(id: Long, length: Long): Completable

    /**
     * Returns status 1 rows plus status 2 rows whose sendChunks has not reached cntChunks; emits
     * an empty list when none match.
     */
    @Query("Select * from records where status = 1 or (status = 2 and cntChunks != sendChunks)")
    fun getCurrentRecord(): Single<List<Records>>

    /**
     * Matches rows having the latest date_create among rows with a larger id; with no larger id
     * the subquery is null and nothing is emitted.
     */
    @Query("Select * from records where date_create = (Select max(date_create) from records where id > :id)")
    fun haveNextRecord(id: Long): Maybe<Records>

    @Query("Select * from records where id = :id")
    fun getRecordById(id: Long): Single<Records>

    /**
     * Seven rows per page, newest first; page 2 skips 14 rows.
     */
    @Query("SELECT * FROM records ORDER BY date_create DESC LIMIT 7 OFFSET 7 * :page")
    fun getRecordsList(page: Int): Flowable<List<Records>>

    // получаем запись по id чанка
    @SkipQueryVerification
    @Query("SELECT * FROM records where id  = (Select records_id from chunks where id = :id)")
    fun getRecByChankId(id: Long): Maybe<Records>

    /**
     * The Single fails with an error when the table is empty.
     */
    @Query("Select * from records ORDER BY date_create DESC Limit 1")
    fun lastRecord(): Single<Records>

    /**
     * Matches only the newest row, and only if its receipt is non-empty.
     */
    @Query("Select * from records where date_create = (Select max(date_create) from records) and receipt != ''")
    fun haveLastChunk(): Maybe<Records>

    @Query("DELETE FROM records WHERE id = :id")
    fun deleteRecordById(id: Long): Completable

    @Query("DELETE FROM records")
    fun clearRecords(): Completable
}
