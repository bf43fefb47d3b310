/*
 * Room DAO for the Logs table. add inserts a row, replacing it on key conflict, and returns its
 * row id. getLogs reads every row and clearLogs empties the table, each running only when
 * subscribed.
 */
package com.evnelio.ai.data.db.logs

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface LogsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun add(logs: Logs) : Long

    @Query("SELECT * from logs")
    fun getLogs(): Single<List<Logs>>

    @Query("DELETE FROM logs")
    fun clearLogs(): Completable
}
