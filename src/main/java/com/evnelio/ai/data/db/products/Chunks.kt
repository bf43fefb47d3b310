package com.evnelio.ai.data.db.products

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One piece of a record, keyed by record_id and ordered by chunk_num; isLast marks the final
 * piece.
 */
@Entity(tableName = "chunks")
class Chunks (
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = RECORD_ID)
    val record_id: Long,
    @ColumnInfo(name = CHUNK_NUM)
    val chunk_num: Long,
    @ColumnInfo(name = FILE_NAME)
    val file_name: String,
    @ColumnInfo(name = STATUS)
    val status: Long,
    @ColumnInfo(name = IS_LAST_CHUNK)
    val isLast: Boolean = false
    ) {

}
