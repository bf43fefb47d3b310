/*
 * Exposes the name of the record whose id is REC_ID, read through the DAO.
 */
package com.evnelio.ai.data.db.records

import androidx.lifecycle.ViewModel
import io.reactivex.Single

class RecordsViewModel(private val dataSource: RecordsDao): ViewModel() {
    fun recordName(): Single<String> = dataSource.getRecordById(REC_ID.toLong()).map { it.name }

    companion object {
        const val REC_ID = 0
    }

}
