/*
 * Declares the Room database over records, chunks, logs and RecChunck rows, and builds it once per
 * process. The first getInstance call creates the file through buildDatabase, and later calls
 * return the same object. The generated DAOs, and the hand-written recChunkDao, are all obtained
 * from that single instance.
 */
package com.evnelio.ai.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import com.evnelio.ai.data.db.logs.Logs
import com.evnelio.ai.data.db.logs.LogsDao
import com.evnelio.ai.data.db.products.Chunks
import com.evnelio.ai.data.db.products.ChunksDao
import com.evnelio.ai.data.db.recchunk.RecChunck
import com.evnelio.ai.data.db.recchunk.RecChunkDao_Impl
import com.evnelio.ai.data.db.recchunk.RecChunkDao
import com.evnelio.ai.data.db.records.Records
import com.evnelio.ai.data.db.records.RecordsDao

/**
 * Room database of records, chunks and logs.
 */

@Database(entities = [Records::class,  Chunks::class, Logs::class, RecChunck::class], version = 1, exportSchema = false)
abstract class VoicesDatabase : RoomDatabase() {

    /**
     * Room generates the bodies of these abstract DAO getters.
     */
    abstract fun recordsDao():RecordsDao
    abstract fun chunksDao():ChunksDao
    abstract fun logsDao():LogsDao
    // The project's own implementation; Room generates none for a method with a body.
    fun recChunkDao():RecChunkDao = RecChunkDao_Impl(this)

    companion object {
        @Volatile private var INSTANCE: VoicesDatabase? = null

        // Double-checked locking on the companion object; the volatile INSTANCE makes the first,
        // unlocked read safe to use.
        fun getInstance(context: Context): VoicesDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE
                    ?: buildDatabase(context).also { INSTANCE = it }
            }

        private fun buildDatabase(context: Context): VoicesDatabase {
            // The application context is used, so the singleton keeps no activity alive.
            return Room.databaseBuilder(context.applicationContext,
                VoicesDatabase::class.java, "Voices.db")
                 .addCallback(object : Callback() {
                    // Only calls super, so creating the database adds no seed data.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                    }
                })
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
