/*
 * Room DAO whose Flowable emits every rec_chunk row and emits again whenever the table changes.
 */
package com.evnelio.ai.data.db.recchunk

import androidx.room.Dao
import androidx.room.Query
import io.reactivex.Flowable

@Dao
interface RecChunkDao {

    @Query("SELECT * from rec_chunk")
    fun getRecZeroRecords(): Flowable<List<RecChunck>>
}
