/*
 * Supplies pages of Records to the paging library, either from RecordsRepository or from a list
 * given up front. Each load subscribes to the repository's Flowable and adds the subscription to
 * the shared DisposableManager. A failed query posts false to isLoadingEnabledEvent and delivers
 * nothing to the callback. Page position lives in curPage, which loadInitial resets and loadAfter
 * advances, not in the keys passed by the library. The nested Factory builds a new source with the
 * same arguments each time one is needed.
 */
package com.evnelio.ai.repository

import android.util.Log

import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource

import com.evnelio.ai.data.db.records.Records
import com.evnelio.ai.utils.DisposableManager
import com.evnelio.ai.utils.SingleLiveEvent

class RecordsDataSource(
    private val recordsRepository: RecordsRepository,
    private val isLoadingEnabledEvent: SingleLiveEvent<Boolean>,
    private val disposableManager: DisposableManager,
    private var status: Int = 0,
    private val recordsList: List<Records>? = null
) :
    PageKeyedDataSource<Int, Records>() {
    companion object {
        const val TAG = "ProductsDataSource"
    }

    /**
     * 1-based page counter shared by both load methods; for example, after the initial load the
     * first loadAfter queries page 2, which the repository turns into DAO index 1.
     */
    var curPage: Int = 1

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, Records>
    ) {
        curPage = 1
        Log.e("TAG1111","call loadInitial 4")
        // A preset list goes out as-is with no next key, and the repository is not queried.
        if (recordsList != null) {
            callback.onResult(recordsList, null, null)
        } else {
            disposableManager.add(
                recordsRepository.loadProductsOrCategories(curPage,status).subscribe(
                    {
                        Log.e("TAG1111","call loadInitial result 4")
                        // A null emission becomes an empty list, so the callback always receives a
                        // list.
                        val products = it ?: ArrayList()
                        // The next key 1 is handed back but never read, since loadAfter uses
                        // curPage instead.
                        callback.onResult(products, null, 1)
                    },
                    {
                        Log.e("TAG1111", "call loadInitial error 4")
                        isLoadingEnabledEvent.postValue(false)
                    }
                )
            )
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Records>) {
        Log.e("TAG1111","call loadAfter 5")
        // Incremented before the query, so each call moves one page forward whatever params.key
        // holds.
        curPage++
        disposableManager.add(
            recordsRepository.loadProductsOrCategories(curPage,status).subscribe(
                {
                    val products = it ?: ArrayList()
                    callback.onResult(products, curPage)
                },
                {
                    isLoadingEnabledEvent.postValue(false)
                }
            )
        )
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Records>) {}



    class Factory(
        private val recordsRepository: RecordsRepository,
        private val isLoadingEnabledEvent: SingleLiveEvent<Boolean>,
        private val disposableManager: DisposableManager,
        private val status: Int = 0,
        private val recordsList: List<Records>? = null
    ) :
        DataSource.Factory<Int, Records>() {
        /**
         * Returns a fresh source on every call, forwarding the stored status and preset list
         * unchanged.
         */
        override fun create(): DataSource<Int, Records> {
            return RecordsDataSource(
                recordsRepository,
                isLoadingEnabledEvent,
                disposableManager,
                status,
                recordsList
            )
        }
    }
}
