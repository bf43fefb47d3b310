/*
 * Provides one shared Room database over the ChunksCategory, Chunks and Records tables, built
 * lazily on the first getInstance call. When the database file is first created, a callback
 * inserts a test category row and a test good row on a new thread and only logs the outcome. Where
 * no migration exists for a schema version change, Room drops and recreates the tables, losing
 * their data.
 */
package com.evnelio.ai.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evnelio.ai.data.db.products.Chunks
import com.evnelio.ai.data.db.products.ChunksCategory
import com.evnelio.ai.data.db.products.ChunksDao
import com.evnelio.ai.data.db.records.Records
import com.evnelio.ai.data.db.records.RecordsDao
import com.evnelio.ai.utils.DisposableManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

@Database(
    entities = [ChunksCategory::class,
        Chunks::class, Records::class],
    version = 1,
    exportSchema = false
)
abstract class CashboxDatabase : RoomDatabase() {

    abstract fun productsDao(): ChunksDao
    abstract fun usersDao(): RecordsDao


    companion object {

        @Volatile
        private var INSTANCE: CashboxDatabase? = null

        fun getInstance(context: Context): CashboxDatabase {
            // The fast path reads INSTANCE without locking. Inside the lock it is read again, so
            // two threads that both saw null do not build two databases.
            return INSTANCE ?: synchronized(this) {
                var instance = INSTANCE

                if (instance == null) {
                    instance = buildDatabase(context)
                    INSTANCE = instance
                }
                instance
            }
        }

        /**
         * The application context is used so that the singleton holds no reference to a
         * shorter-lived Activity context.
         */
        private fun buildDatabase(context: Context): CashboxDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                CashboxDatabase::class.java, "Cashbox.db"
            )
                .addCallback(object : Callback() {
                    // Room calls onCreate only when the database file is first created, not on
                    // every open, so the test rows are inserted once per fresh install or
                    // destructive rebuild.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)

                        // The inserts run on a new thread and the result is delivered on the main
                        // thread. Both success and failure are only logged, so a failed insert
                        // does not stop the database from opening.
                        val disposable = saveTestData(db)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ result ->
                                Log.e("testdata", "test data inserted successfully!")
                            }, { error ->
                                Log.e("testdata", "test data inserted unsuccessfully...")
                            })

                        val disposableManager = DisposableManager()
                        disposableManager.add(disposable)

                    }

                    private fun saveTestData(db: SupportSQLiteDatabase): Single<Boolean> {

                        // The Single emits true after both inserts finish. Any exception is
                        // printed and passed to onError, which reaches the error log branch above.
                        return Single.create<Boolean> {
                            try {

                                // save test category
                                val insertMap_C = ContentValues().apply {
                                    put("cat_id", 0L)
                                    put("category_name", "test category")
                                }
                                // CONFLICT_REPLACE overwrites an existing row with the same key
                                // instead of failing, so running this again on existing rows does
                                // not throw.
                                db.insert(
                                    "Category",
                                    SQLiteDatabase.CONFLICT_REPLACE,
                                    insertMap_C
                                )

                                // save test good
                                val insertMap_G = ContentValues().apply {
                                    put("good_id", 0L)
                                    put("name", "test good")
                                    put("id_category", 0L)
                                    put("pic", "")
                                    put("bar_code", -1L)
                                    put("code", "0001")
                                    put("price", 10.00)
                                    put("made_date", 946674000)
                                    put("valid_date", 978296400)
                                }
                                db.insert("Goods", SQLiteDatabase.CONFLICT_REPLACE, insertMap_G)
                                it.onSuccess(true)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                it.onError(e)
                            }
                        }
                    }

                })
                .fallbackToDestructiveMigration()
                .build()

        }
    }

}
