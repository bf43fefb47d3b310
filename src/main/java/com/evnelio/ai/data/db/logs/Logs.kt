package com.evnelio.ai.data.db.logs

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per logged event; logId 0 lets Room assign the next id on insert.
 */
@Entity(tableName = "Logs")
class Logs(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = LOG_ID)
    var logId: Long = 0,
    @ColumnInfo(name = EVENT)
    var event: Int,
    @ColumnInfo(name = EVENTNAME)
    var eventName : String = "",
    @ColumnInfo(name = DATE_CREATE)
    val dateCreate : Long = 0,
    @ColumnInfo(name = ACTION)
    val actionData : String = "",
    @ColumnInfo(name = STATUS)
    val status: Int = 0
    ) {

}
