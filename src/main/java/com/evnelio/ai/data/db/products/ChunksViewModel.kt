/*
 * ViewModel that exposes the chunk_num of the chunk whose id equals CHUNK_ID. The DAO reads the
 * row as a Single, which is then mapped to that number.
 */
package com.evnelio.ai.data.db.products

import androidx.lifecycle.ViewModel
import io.reactivex.Single

class ChunksViewModel(private val dataSource: ChunksDao) : ViewModel() {

    companion object {
        const val CHUNK_ID = 0
    }


    fun chankNum(): Single<Long> {
        return dataSource.getChunkById(CHUNK_ID.toLong())
            .map { chunk ->
                chunk.chunk_num
            }
    }

}
