package com.evnelio.ai.data.db.records

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents a Record entity
 * @property id identifier of this record.
 * @property name name of record.
 *
 */


@Entity(tableName = "records")
@Keep
class Records(
        @PrimaryKey(autoGenerate = true)
        var id: Long = 0,
        var name: String,
        val date_create: Long,
        val rec_length: Long,
        val status: Int,
        val file_name: String,
        val receipt: String,
        val sendPhoto: String,
        var slot: String,
        val photo: String,
        var qr:String,
        var cntChunks:Int,
        var sendChunks:Int,    // count uploaded chunks
)
