/*
 * Singleton data access for Records, built on RecordsDao. loadProductsOrCategories turns a 1-based
 * page number into the DAO's 0-based index. loadProducts wires a RecordsDataSource.Factory, which
 * calls back into loadProductsOrCategories, to a paging config, and returns the result as a
 * Flowable of PagedList.
 */
package com.evnelio.ai.repository

import android.util.Log

import androidx.paging.PagedList
import androidx.paging.RxPagedListBuilder

import com.evnelio.ai.data.db.records.Records
import com.evnelio.ai.data.db.records.RecordsDao
import com.evnelio.ai.utils.DisposableManager
import com.evnelio.ai.utils.SingleLiveEvent

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

class RecordsRepository(private val recordsDao: RecordsDao) {

    companion object {
        const val TAG = "CatalogRepository"

        @Volatile
        private var INSTANCE: RecordsRepository? = null

        fun getInstance(
            recordsDao: RecordsDao
        ): RecordsRepository {
            // Double-checked locking: the volatile read is the fast path, and the second check
            // inside the lock stops two threads from both creating an instance; once one exists,
            // any later recordsDao argument is ignored.
            return INSTANCE
                ?: synchronized(RecordsRepository::class) {
                INSTANCE
                    ?: RecordsRepository(
                        recordsDao
                    )
                        .also { INSTANCE = it }
            }
        }
    }

    fun loadProductsOrCategories(page: Int = 1, status: Int=0): Flowable<List<Records>> {
        // Page 1 maps to index 0, page 2 to index 1.
        return recordsDao.getRecordsList(page - 1)
    }

    fun loadProducts(
        isLoadingEnabledEvent: SingleLiveEvent<Boolean>,
        disposableManager: DisposableManager,
        recordsList: List<Records>? = null,
        readyStatus: Int = 0
    ): Flowable<PagedList<Records>> {
        Log.e("TAG111", "runFactory")
        val factory =
            RecordsDataSource.Factory(
                this,
                isLoadingEnabledEvent,
                disposableManager,
                readyStatus,
                recordsList
            )
        // No placeholders, 15 items per page and for the first load, and a new page is requested
        // when the user gets within 8 items of the end.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(15)
            .setInitialLoadSizeHint(15)
            .setPrefetchDistance(8)
            .build()
        // LATEST keeps only the newest PagedList if the subscriber falls behind.
        return RxPagedListBuilder<Int, Records>(factory, config)
            .buildFlowable(BackpressureStrategy.LATEST)
    }

}
