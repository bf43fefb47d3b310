/*
 * Room entity for the rec_chunk table. Column names default to the property names, and id is
 * generated when left at 0.
 */
package com.evnelio.ai.data.db.recchunk

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rec_chunk")
class RecChunck(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var status: String,
    val isLast: Int,
    val lastChunk: Int,
    val recLength: Int,
    val chunkId: Long,
    val file_name: String,
    val slot: String,
    val chunk_num: String
    ) {



}
